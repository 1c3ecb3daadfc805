package com.zebra.printer.charset;

public final class Windows1258 extends JdkCodePage {

    public Windows1258() {
        super("windows-1258");
    }
}
