package cn.prirolix.swap.core;

/**
 * Signed envelope of one swap request: content is the exact JSON text of Params, and signature
 * is the Base64 text of its signature.
 */
public class Payload {

    private String content;
    private String signature;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
