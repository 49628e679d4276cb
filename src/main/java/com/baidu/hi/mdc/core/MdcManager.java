package com.baidu.hi.mdc.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Entry to the app's modules. A module offers a service interface; its implementation is the class
 * of the same name plus "Impl" (e.g. QrService -> QrServiceImpl), made once and shared.
 */
public final class MdcManager {
    private static final MdcManager INSTANCE = new MdcManager();

    private final ProtocolInterpreter interpreter = new ProtocolInterpreter();

    private MdcManager() {
    }

    public static MdcManager getInstance() {
        return INSTANCE;
    }

    public ProtocolInterpreter getProtocolInterpreter() {
        return interpreter;
    }

    public static final class ProtocolInterpreter {
        private final Map<Class<?>, Object> services = new HashMap<>();

        ProtocolInterpreter() {
        }

        public synchronized <T> T create(Class<T> service) {
            Object impl = services.get(service);
            if (impl == null) {
                try {
                    impl = Class.forName(service.getName() + "Impl").getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("no implementation of " + service.getName(), e);
                }
                services.put(service, impl);
            }
            return service.cast(impl);
        }
    }
}
