package com.zebra.printer.charset;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

/**
 * A printer code page whose encoding and decoding are handed on to the JDK's charset of the same
 * page.
 */
abstract class JdkCodePage extends Charset {

    private final Charset mCharset;

    JdkCodePage(String jdkName) {
        super(jdkName, null);
        mCharset = Charset.forName(jdkName);
    }

    @Override
    public boolean contains(Charset cs) {
        return mCharset.contains(cs);
    }

    @Override
    public CharsetDecoder newDecoder() {
        return mCharset.newDecoder();
    }

    @Override
    public CharsetEncoder newEncoder() {
        return mCharset.newEncoder();
    }
}
