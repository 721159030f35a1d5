// Stand-in for FolioReader's Config: only the allowed scroll direction.
package com.folioreader;

public class Config {
    public enum AllowedDirection {
        ONLY_VERTICAL, ONLY_HORIZONTAL, VERTICAL_AND_HORIZONTAL
    }

    private AllowedDirection mAllowedDirection = AllowedDirection.ONLY_VERTICAL;

    public AllowedDirection getAllowedDirection() {
        return mAllowedDirection;
    }

    public Config setAllowedDirection(AllowedDirection allowedDirection) {
        mAllowedDirection = allowedDirection;
        return this;
    }
}
