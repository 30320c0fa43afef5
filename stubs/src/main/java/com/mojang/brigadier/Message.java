// Stand-in for Mojang's Brigadier Message: text a command error or reply carries.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
