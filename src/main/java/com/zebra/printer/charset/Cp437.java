package com.zebra.printer.charset;

public final class Cp437 extends JdkCodePage {

    public Cp437() {
        super("IBM437");
    }
}
