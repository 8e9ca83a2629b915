package com.ixretro.requestmanager;

import android.app.Application;

import com.ixretro.api.models.Event;
import com.ixretro.core.SYState;
import com.octo.android.robospice.SpringAndroidSpiceService;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.memory.CacheItem;
import com.octo.android.robospice.persistence.memory.LruCache;
import com.octo.android.robospice.persistence.memory.LruCacheObjectPersister;

import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJacksonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

import java.util.List;

/**
 * RoboSpice service running the Spring requests (the event lists). Responses are read with the
 * app's Jackson mapper, so event dates use the app's date format, and are cached in memory.
 */
public class BaseSpringAndroidRequestService extends SpringAndroidSpiceService {

    // Number of event lists kept; each topic and active flag is one entry.
    private static final int EVENTS_CACHE_SIZE = 50;

    @Override
    public CacheManager createCacheManager(Application application) throws CacheCreationException {
        CacheManager cacheManager = new CacheManager();
        cacheManager.addPersister(new LruCacheObjectPersister<Event[]>(Event[].class,
                new LruCache<Object, CacheItem<Event[]>>(EVENTS_CACHE_SIZE)));
        return cacheManager;
    }

    @Override
    public RestTemplate createRestTemplate() {
        RestTemplate restTemplate = new RestTemplate();
        // SYState.initState has set the mapper up in the Application's onCreate, before any
        // service is created.
        MappingJacksonHttpMessageConverter jacksonConverter = new MappingJacksonHttpMessageConverter();
        jacksonConverter.setObjectMapper(SYState.mapper);
        List<HttpMessageConverter<?>> converters = restTemplate.getMessageConverters();
        converters.add(jacksonConverter);
        restTemplate.setMessageConverters(converters);
        return restTemplate;
    }
}
