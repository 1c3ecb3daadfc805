package com.zebra.printer.charset;

public final class Windows1251 extends JdkCodePage {

    public Windows1251() {
        super("windows-1251");
    }
}
