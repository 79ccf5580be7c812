/*
 * Stand-in for the host platform's UrlService: the domain URL is the system property
 * "bos.domain.url", http://localhost:8080/ierp unless set.
 */
package kd.bos.url;

public class UrlService {

    public static String getDomainContextUrl() {
        return System.getProperty("bos.domain.url", "http://localhost:8080/ierp");
    }
}
