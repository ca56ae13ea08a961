/*
 * Provides the abstract text-codec layer over Codec. It publishes shared TYPE_ and MODE_ int
 * constants and requires concrete subclasses to implement the byte transform and reset operations.
 */
package com.ellefen.util;

public abstract class AbstractTextCodec extends Codec {
    private static String revision = "$Revision$";
    
    public static final int TYPE_BYTE  = 1;
    public static final int TYPE_SHORT = 2;
    public static final int TYPE_INT   = 3;

    public static final int MODE_16   = 0x10;
    public static final int MODE_4    = 0x04;
    public static final int MODE_8    = 0x08;
    public static final int MODE_2048 = 0x800;

    public static final int MODE_2 = 2;
    public static final int MODE_1 = 1;
    
    public AbstractTextCodec(String encodingScheme) throws CodecException {
        super(encodingScheme);
    }
    
    /**
     * Redeclaring these overrides as abstract means every concrete subclass must supply its own
     * transform, transformRange and resetCodec, whatever Codec itself provides.
     */
    @Override
    public abstract byte [] transform(byte [] bin) throws CodecException;
    @Override
    public abstract byte [] transformRange(byte [] bin, int len) throws CodecException;
    @Override
    public abstract void resetCodec() throws CodecException;
}
