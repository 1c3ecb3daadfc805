package com.zebra.printer.charset;

public final class Cp775 extends JdkCodePage {

    public Cp775() {
        super("IBM775");
    }
}
