/*
 * Turns a Retrofit response body into a String, and a request object into a text body, for
 * endpoints that send plain text rather than JSON. fromBody reads the whole stream into memory
 * before decoding it.
 */
package com.ixretro.api.converters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.MimeUtil;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;
import retrofit.mime.TypedString;

/**
 * Retrofit converter that hands the response body over as plain text, e.g. the URL returned by an
 * image upload.
 */
public class StringConverter implements Converter {

    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {
        String charset = "UTF-8";
        if (body.mimeType() != null) {
            // The charset comes from the body's MIME type, e.g. "text/plain; charset=ISO-8859-1"
            // gives ISO-8859-1; with no charset parameter or no MIME type it stays UTF-8.
            charset = MimeUtil.parseCharset(body.mimeType(), charset);
        }
        InputStream in = null;
        try {
            in = body.in();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), charset);
        } catch (IOException e) {
            // Read errors reach Retrofit as a conversion failure; the finally block still closes
            // the stream and ignores a failed close.
            throw new ConversionException(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    public TypedOutput toBody(Object object) {
        // A null object is sent as the four characters "null", since String.valueOf never returns
        // null.
        return new TypedString(String.valueOf(object));
    }
}
