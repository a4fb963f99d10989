/**
 * Declares the login module, which needs HTTP and logging and registers YubiKeyComponent as its
 * Component service.
 */
module org.evdevia.login.yubikey {
    requires java.net.http;
    requires org.evdevia.svc.api;
    requires org.evdevia.util.base;
    requires org.evdevia.util.http;
    requires org.slf4j;

    exports org.evdevia.login.yubikey;

    provides org.evdevia.svc.api.Component with org.evdevia.login.yubikey.YubiKeyComponent;
}
