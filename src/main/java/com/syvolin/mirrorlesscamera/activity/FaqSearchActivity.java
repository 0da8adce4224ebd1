/*
 * Runs a FAQ screen: it loads a hot-question list when it opens, searches FAQ entries when the
 * keyboard's search key is pressed, and opens a tapped entry in InternalWebActivity. The single
 * RecyclerView adapter always reads searchResults. showHotIssues fills that list with a copy of
 * hotIssues, and a search response replaces it. The text watcher switches between the two states:
 * an empty box shows hot issues, and any typed text empties the list until a search returns. Both
 * network calls go through one ServerHttpApi, which onStop cancels.
 */
package com.syvolin.mirrorlesscamera.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pd.adapter.BaseRecyclerAdapter;
import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.http.callback.FaqObjectCallback;
import com.syvolin.mirrorlesscamera.http.server.ServerHttpApi;
import com.syvolin.mirrorlesscamera.http.server.ServerUtils;
import com.syvolin.mirrorlesscamera.util.LocaleHelper;
import com.priberex.common.util.YLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 常见问题页面
 * <p>
 * 1.默认情况下显示热点问题
 * 2.通过关键词"搜索"
 * 3.点击"搜索关键词"下的一项,跳转到对应的内部html页面
 */
public class FaqSearchActivity extends BaseActivity
{

    private RelativeLayout contentLayout;
    private ImageView clearButton;
    private TextView cancelText;
    private EditText searchEdit;
    private RelativeLayout hotIssueTitle;
    private RecyclerView resultList;

    /**
     * This is the only list the adapter reads. It holds either a copy of hotIssues or the last
     * search response, and searchFaq can swap the field for a new list object, so the adapter
     * reads the field on every call rather than keeping its own reference.
     */
    private List<Map<String, Object>> searchResults = new ArrayList<Map<String, Object>>();
    /**
     * Hot questions from the first load, kept so they can be copied back into searchResults each
     * time the box becomes empty.
     */
    private List<Map<String, Object>> hotIssues = new ArrayList<Map<String, Object>>();
    private ServerHttpApi faqApi = new ServerHttpApi(FaqSearchActivity.this);
    private FaqAdapter faqAdapter = new FaqAdapter();

    /**
     * Both buttons share this listener. Clearing the text also fires the text watcher, which
     * restores the hot-issue list.
     */
    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                // 取消,关闭当前页面
                case R.id.faq_search_cancel_tv:
                    finish();
                    break;

                // 清空搜索框
                case R.id.faq_search_clear_iv:
                    searchEdit.setText("");
                    break;
            }
        }
    };

    /**
     * 对搜索框字符长度进行判断，如果为0的话，则显示热点问题
     */
    private TextWatcher textWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        // This also fires for setText("") from the clear button, so clearing and deleting by hand
        // take the same path.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // 显示热点问题
            if (s.length() == 0)
            {
                showHotIssues(true);
                setNoResultViewVisible(false);
            }
            // 隐藏热点问题
            else
            {
                // Typing empties the shown list; results appear only after the search key triggers
                // searchFaq.
                showHotIssues(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s)
        {

        }
    };

    /**
     * 结果adapter
     */
    private class FaqAdapter extends BaseRecyclerAdapter
    {

        public FaqAdapter()
        {
            super(R.layout.item_faq_search);
        }

        @Override
        public void onBindViewData(BaseRecyclerAdapter.ViewHolder holder, final int position)
        {
            // String.valueOf turns a missing title into the text "null" instead of throwing.
            Object title = searchResults.get(position).get("title");
            holder.getTextView(R.id.faq_search_item_tv).setText(String.valueOf(title));
        }

        @Override
        public int getItemCount()
        {
            // A missing "data" entry is replaced by an empty list, so searchResults is not null
            // here.
            if (searchResults == null) return 0;
            return searchResults.size();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq_search);
        initViews();
        loadHotIssues();
    }

    private void initViews()
    {
        contentLayout = (RelativeLayout) findViewById(R.id.faq_search_content_rl);

        // 点击清空搜索内容
        clearButton = (ImageView) findViewById(R.id.faq_search_clear_iv);
        clearButton.setOnClickListener(clickListener);

        // 点击退出搜索
        cancelText = (TextView) findViewById(R.id.faq_search_cancel_tv);
        cancelText.setOnClickListener(clickListener);

        // 热点问题标题.如果搜索框无数据的时候,这个view visible,反之
        hotIssueTitle = (RelativeLayout) findViewById(R.id.hot_issue_title_rl);

        // 搜索问题
        searchEdit = (EditText) findViewById(R.id.faq_search_et);
        searchEdit.setFocusable(true);
        searchEdit.addTextChangedListener(textWatcher);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Only the keyboard's search action starts a query; other editor actions return
                // false so the default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    searchFaq(searchEdit.getText().toString());
                    return true;
                }
                return false;
            }
        });

        // 显示结果列表
        resultList = (RecyclerView) findViewById(R.id.faq_search_item_rv);
        YLinearLayoutManager layoutManager = new YLinearLayoutManager(activityContext);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        resultList.setLayoutManager(layoutManager);
        resultList.setAdapter(faqAdapter);
        faqAdapter.setItemClickListener(new BaseRecyclerAdapter.OnItemClickListener()
        {
            @Override
            public void onItemClick(View view, int position)
            {
                // Parsed JSON numbers may arrive as doubles. For example, an id of 12.0 becomes
                // "12.0" through String.valueOf, and splitting on the dot keeps "12" for the URL.
                Object id = searchResults.get(position).get("id");
                Object qid = searchResults.get(position).get("qid");
                String url = ServerUtils.buildFaqItemUrl(String.valueOf(id).split("\\.")[0], String.valueOf(qid).split("\\.")[0],
                        LocaleHelper.getLanguageCode());
                String title = String.valueOf(searchResults.get(position).get("title"));
                InternalWebActivity.start(FaqSearchActivity.this, url, title, false);
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });

        offsetContentBelowStatusBar();
    }

    private void offsetContentBelowStatusBar()
    {
        // Posting to the decor view defers the change until the current main-thread work,
        // including onCreate, has finished.
        getWindow().getDecorView().post(new Runnable()
        {
            @Override
            public void run()
            {
                ViewGroup.LayoutParams layoutParams = contentLayout.getLayoutParams();
                // This copies only the width and height into new FrameLayout params. The top
                // margin is then set to the status bar height reported by tintManager's config.
                FrameLayout.LayoutParams mParams = new FrameLayout.LayoutParams(layoutParams);
                mParams.topMargin = tintManager.getConfig().getStatusBarHeight();
                contentLayout.setLayoutParams(mParams);
            }
        });
    }

    private void setNoResultViewVisible(boolean visible)
    {
        // The retry view doubles as the "no results" indicator.
        findViewById(R.id.retry_view_rl).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void showHotIssues(boolean isShow)
    {
        if (isShow)
        {
            hotIssueTitle.setVisibility(View.VISIBLE);
            searchResults.clear();
            searchResults.addAll(hotIssues);
            faqAdapter.notifyDataSetChanged();
            // INVISIBLE rather than GONE keeps the clear button's space in the layout while the
            // box is empty.
            clearButton.setVisibility(View.INVISIBLE);
        }
        else
        {
            hotIssueTitle.setVisibility(View.GONE);
            searchResults.clear();
            faqAdapter.notifyDataSetChanged();
            clearButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 对搜索框输入字符进行搜索
     */
    private void searchFaq(String question)
    {
        // A null, empty or whitespace-only query returns at once, with no loading dialog and no
        // request.
        if (question == null || question.trim().equals(""))
        {
            return;
        }

        showLoadingDialog();

        faqApi.getFaqList(question, false, new FaqObjectCallback<Map<String, Object>>()
        {
            @Override
            public void onSuccess(Map<String, Object> result)
            {
                Log.d("---------", "onSuccess: " + result.toString());
                searchResults.clear();
                // The list from the response's "data" entry replaces the field, not its contents.
                // The clear() on the line above only empties the old list object.
                searchResults = (List<Map<String, Object>>) result.get("data");
                if (searchResults == null) searchResults = new ArrayList<Map<String, Object>>();
                dismissLoadingDialog();
                faqAdapter.notifyDataSetChanged();

                // An empty response list shows the no-result view; any result hides it again.
                if (searchResults.size() <= 0)
                {
                    setNoResultViewVisible(true);
                }
                else
                {
                    setNoResultViewVisible(false);
                }
            }

            @Override
            public void onFailure(final int code, final String msg)
            {
                // On failure or error only the dialog is closed, so the list keeps whatever it
                // showed before, which is empty after typing.
                dismissLoadingDialog();
            }

            @Override
            public void onError(Exception ex)
            {
                dismissLoadingDialog();
            }
        });
    }

    /**
     * 开启此页面的时候进行热点问题的拉取
     */
    private void loadHotIssues()
    {
        showLoadingDialog();

        // A null query with the flag set to true asks for the hot-question list instead of a
        // keyword search.
        faqApi.getFaqList(null, true, new FaqObjectCallback<Map<String, Object>>()
        {
            @Override
            public void onSuccess(Map<String, Object> result)
            {
                Log.d("---------", "onSuccess: " + result.toString());
                hotIssues.clear();
                hotIssues = (List<Map<String, Object>>) result.get("data");
                if (hotIssues == null) hotIssues = new ArrayList<Map<String, Object>>();
                dismissLoadingDialog();
                // This copies the new hot list into searchResults and refreshes the adapter right
                // away.
                showHotIssues(true);
            }

            @Override
            public void onFailure(final int code, final String msg)
            {
                dismissLoadingDialog();
            }

            @Override
            public void onError(Exception ex)
            {
                dismissLoadingDialog();
            }
        });
    }

    /**
     * 此Activity onStop(),取消faq list的访问
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (faqApi != null)
        {
            // This cancels any request still running, so its callback does not update the list
            // after the page is stopped.
            faqApi.cancel();
        }
        dismissLoadingDialog();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // onStop cancels a pending hot-issue request; it is sent again only while the box is
        // empty, as its answer replaces the shown list.
        if (hotIssues.isEmpty() && searchEdit.getText().length() == 0)
        {
            loadHotIssues();
        }
    }
}
