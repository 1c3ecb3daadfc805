package com.zebra.printer.charset;

public final class Cp865 extends JdkCodePage {

    public Cp865() {
        super("IBM865");
    }
}
