package com.ixretro.rest;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

import org.codehaus.jackson.map.ObjectMapper;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

/**
 * Retrofit converter over the app's Jackson 1 mapper, so REST bodies are read and written with the
 * same settings (unknown properties, date format) as the cached JSON. An empty body (a HEAD
 * answer's too) gives null; a body can't be read as Void, so that call reaches failure() with its
 * status (callers count 200 as done).
 */
public class JacksonConverter implements Converter {

    private static final String MIME_TYPE = "application/json; charset=UTF-8";

    private final ObjectMapper mMapper;

    public JacksonConverter(ObjectMapper mapper) {
        mMapper = mapper;
    }

    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {
        if (body == null || body.length() == 0) {
            return null;
        }
        InputStream in = null;
        try {
            in = body.in();
            if (type == Void.class) {
                if (in.read() == -1) {
                    return null;
                }
                throw new ConversionException("a body can't be read as Void");
            }
            return mMapper.readValue(in, mMapper.getTypeFactory().constructType(type));
        } catch (IOException e) {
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
        try {
            return new TypedByteArray(MIME_TYPE, mMapper.writeValueAsBytes(object));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
