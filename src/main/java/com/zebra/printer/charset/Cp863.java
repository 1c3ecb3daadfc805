package com.zebra.printer.charset;

public final class Cp863 extends JdkCodePage {

    public Cp863() {
        super("IBM863");
    }
}
