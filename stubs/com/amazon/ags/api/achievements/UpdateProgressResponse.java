// Stand-in for the GameCircle answer to a progress update (com.amazon.ags.api.achievements.UpdateProgressResponse).
package com.amazon.ags.api.achievements;

import com.amazon.ags.api.ErrorCode;
import com.amazon.ags.api.RequestResponse;

public class UpdateProgressResponse extends RequestResponse {
    UpdateProgressResponse(ErrorCode error) {
        super(error);
    }
}
