package com.zebra.printer.charset;

public final class Cp850 extends JdkCodePage {

    public Cp850() {
        super("IBM850");
    }
}
