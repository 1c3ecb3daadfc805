package com.zebra.printer.charset;

public final class Cp864 extends JdkCodePage {

    public Cp864() {
        super("IBM864");
    }
}
