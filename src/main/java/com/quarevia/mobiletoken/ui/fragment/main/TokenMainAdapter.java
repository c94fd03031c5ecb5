/*
 * Local token list adapter for the main screen. Its only change is that the last row is drawn as a
 * footer instead of a token.
 */
package com.quarevia.mobiletoken.ui.fragment.main;

import android.content.Context;

import com.quarevia.mobiletoken.ui.fragment.base.BaseTokenListFragment;
import com.quarevia.mobiletoken.ui.fragment.base.LocalTokenAdapter;

import java.util.List;

public class TokenMainAdapter extends LocalTokenAdapter {

    public TokenMainAdapter(Context context, List<BaseTokenListFragment.BasicTokenAdapter.PinMobileToken> tokens, LocalTokenAdapter.OperationActionListener actionListener) {
        super(context, tokens, actionListener);
    }

    /**
     * With five items, positions 0 to 3 get TYPE_DEFAULT_TOKEN and position 4 gets TYPE_FOOTER.
     * With a single item, that item is the footer.
     */
    @Override
    public int getItemViewType(int position) {
        // the last item uses view type 2, all others view type 1
        return position == getItemCount() - 1 ? TYPE_FOOTER : TYPE_DEFAULT_TOKEN;
    }
}
