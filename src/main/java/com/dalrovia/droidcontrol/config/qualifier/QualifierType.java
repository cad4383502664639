package com.dalrovia.droidcontrol.config.qualifier;

/** 
 * Gives access to the different supported resource qualifiers types.
 *
 * The declaration order defines the order of the qualifiers within a
 * resource name.
 */
public enum QualifierType {

    /**
     * Declaration order is the order of qualifiers in a resource name; the parser tries them in
     * reverse. Each parse returns null for text it does not recognise.
     */
    ID {
        @Override
        public Qualifier<?> parse(String qualifier) {
            // Never null: any text, even an empty one, becomes an id.
            return IdQualifier.of(qualifier);
        }},
    LANGUAGE {
        @Override
        public Qualifier<?> parse(String qualifier) {
            return LanguageQualifier.fromString(qualifier);
        }},
    DISPLAY_SIZE {
        @Override
        public Qualifier<?> parse(String qualifier) {
            return SizeQualifier.fromString(qualifier);
        }},
    DISPLAY_ORIENTATION {
        @Override
        public Qualifier<?> parse(String qualifier) {
            return OrientationQualifier.fromString(qualifier);
        }},
    DISPLAY_DENSITY {
        @Override
        public Qualifier<?> parse(String qualifier) {
            return DensityQualifier.fromString(qualifier);
        }};


    /** Parses a string into an apropriate qualifier */
    public abstract Qualifier<?> parse(String qualifier);

}
