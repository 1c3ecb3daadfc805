package com.zebra.printer.charset;

public final class Cp866 extends JdkCodePage {

    public Cp866() {
        super("IBM866");
    }
}
