/*
 * Parse error tagged with the input character where tokenizing failed.
 */
package com.dalrovia.droidcontrol.config.expression2;

public final class CharacterPositionException extends ParseException
{
    public CharacterPositionException(int position, String message)
    {
        // Positions arrive zero-based and are shown one-based: position 0 gives the prefix
        // "character 1: ".
        super("character " + (position + 1) + ": " + message);
    }
}
