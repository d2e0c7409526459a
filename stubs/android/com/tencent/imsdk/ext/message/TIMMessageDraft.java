// Stand-in for the Tencent IM SDK (not served by any registry): the unsent text of a
// conversation, kept as message elements.
package com.tencent.imsdk.ext.message;

import com.tencent.imsdk.TIMElem;

import java.util.ArrayList;
import java.util.List;

public class TIMMessageDraft {
    private final List<TIMElem> elems = new ArrayList<>();

    public void addElem(TIMElem elem) {
        elems.add(elem);
    }

    public List<TIMElem> getElems() {
        return elems;
    }
}
