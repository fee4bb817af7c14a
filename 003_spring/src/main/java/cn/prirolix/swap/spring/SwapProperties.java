package cn.prirolix.swap.spring;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Settings under "swap": swap.public-key, the Base64 text of the X.509 DER public key that checks
 * each request, and swap.path, the URL path the endpoint is mounted under.
 */
@ConfigurationProperties(prefix = "swap")
public class SwapProperties {

    private String publicKey;
    private String path;

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
