/*
 * Appends service names to a list that subclasses hold through the get and set pair.
 */
package jeus.server.service.util;

public abstract class JeusServiceList {
    public abstract String[] getServices();

    public abstract void setServices(String[] services);

    public void addServices(String[] services) {
        String[] current = getServices();
        // For current {a, b} plus {c}, the result is {a, b, c}; duplicates are kept.
        String[] all = new String[current.length + services.length];
        System.arraycopy(current, 0, all, 0, current.length);
        System.arraycopy(services, 0, all, current.length, services.length);
        setServices(all);
    }
}
