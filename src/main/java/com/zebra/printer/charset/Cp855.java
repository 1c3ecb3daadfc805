package com.zebra.printer.charset;

public final class Cp855 extends JdkCodePage {

    public Cp855() {
        super("IBM855");
    }
}
