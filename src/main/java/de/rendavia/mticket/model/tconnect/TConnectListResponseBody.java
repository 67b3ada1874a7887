/*
 * Response holding a list of layout blocks, whose getter passes the field through ListUtils.safe
 * instead of returning it raw.
 */
package de.rendavia.mticket.model.tconnect;

import de.rendavia.mticket.common.ListUtils;
import de.rendavia.mticket.model.product.BaseLayoutBlock;

import java.util.List;

public class TConnectListResponseBody {
    private List<BaseLayoutBlock> layout_blocks;

    public TConnectListResponseBody() {

    }

    public List<BaseLayoutBlock> getLayoutBlocks() {
        return ListUtils.safe(this.layout_blocks);
    }
}
