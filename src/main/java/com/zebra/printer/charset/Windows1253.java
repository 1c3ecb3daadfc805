package com.zebra.printer.charset;

public final class Windows1253 extends JdkCodePage {

    public Windows1253() {
        super("windows-1253");
    }
}
