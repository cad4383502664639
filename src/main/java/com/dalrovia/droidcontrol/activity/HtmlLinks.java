package com.dalrovia.droidcontrol.activity;

/**
 * Contains helper methods for dealing with links.
 */
class HtmlLinks {
    /**
     * Builds an anchor tag from href and text exactly as they are given.
     */
    public static String buildLink(String text, String href) {
        return "<a href=\"" + href + "\">" + text + "</a>";
    }
}
