// Stand-in for the platform: the seed service, which refuses every app here (no licence, no key).
package com.kingdee.seed.service;

import com.kingdee.seed.dto.ProductInfo;
import com.kingdee.seed.dto.SeedResponseDto;

public class SeedService {

    public SeedResponseDto createApp(ProductInfo productInfo) {
        return new SeedResponseDto(403, "refused: no licensed product " + productInfo.getCode(),
                "拒绝：产品 " + productInfo.getCode() + " 未授权", null);
    }

    /** No session: createApp never opens one. */
    public String getSessionId() {
        return null;
    }
}
