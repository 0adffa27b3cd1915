// Stand-in for SK Planet T store IAP's IapResponse: the JSON text of one answer.
package com.skplanet.dodo;

public class IapResponse {
    private final String content;

    public IapResponse(String content) {
        this.content = content;
    }

    public String getContentToString() {
        return content;
    }
}
