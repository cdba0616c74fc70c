// Stand-in for the client's network handler: no server here, so what is sent is recorded, and
// commands and chat are also printed. Not the game's code.
package net.minecraft;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public class class_634 {
    /** Packets, commands ("/..") and chat, in the order they were sent. */
    final List<Object> sent = new ArrayList<>();
    private final PrintStream out;

    class_634(PrintStream out) {
        this.out = out;
    }

    public void method_52787(class_2596 packet) {
        sent.add(packet);
    }

    /** Sends a command, given without its slash. */
    public void method_45730(String command) {
        sent.add("/" + command);
        out.println("[command] /" + command);
    }

    public void method_45729(String message) {
        sent.add(message);
        out.println("[chat] " + message);
    }
}
