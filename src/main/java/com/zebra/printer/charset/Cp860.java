package com.zebra.printer.charset;

public final class Cp860 extends JdkCodePage {

    public Cp860() {
        super("IBM860");
    }
}
