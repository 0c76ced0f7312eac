// Stand-in for the game's InputConstants (not the game's code): the kinds of key a key mapping binds.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public enum Type { KEYSYM }
}
