// Stand-in for the GameCircle answer to a score (com.amazon.ags.api.leaderboards.SubmitScoreResponse).
package com.amazon.ags.api.leaderboards;

import com.amazon.ags.api.ErrorCode;
import com.amazon.ags.api.RequestResponse;

public class SubmitScoreResponse extends RequestResponse {
    SubmitScoreResponse(ErrorCode error) {
        super(error);
    }
}
