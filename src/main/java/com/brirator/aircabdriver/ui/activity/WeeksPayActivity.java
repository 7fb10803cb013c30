/*
 * Lists the signed-in driver's weekly payment records, one page of 20 at a time, oldest start date
 * first. onCreate wires the RecyclerView, adapter and scroll listener, then loads page 0. Each
 * load queries "Week" rows whose driver belongs to the current user, and listaResultado appends
 * the rows and decides whether a loading footer follows. The flags currentPage, isLoading,
 * isLastPage and paginateStatus are shared by the scroll listener, the query callback and swipe
 * refresh, which resets them and clears the adapter. Tapping a row opens DetailWeekPayActivity for
 * that row's id.
 */
package com.brirator.aircabdriver.ui.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brirator.aircabdriver.R;
import com.brirator.aircabdriver.adapters.WeeksPayAdapter;
import com.brirator.aircabdriver.models.WeeksPay;
import com.brirator.aircabdriver.tools.PaginationScrollListener;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class WeeksPayActivity extends AppCompatActivity implements WeeksPayAdapter.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {


    private static final int PAGE_START = 0;
    RecyclerView recyclerView;
    TextView textView;
    SwipeRefreshLayout swipeRefreshWeekPays;
    ProgressBar progressListWeek;
    SimpleDateFormat sdf;
    private WeeksPayAdapter weeksPayAdapter;
    /**
     * This is false for the first page and after a refresh, and true once a later page has been
     * asked for. It decides whether a finished load hides the progress bar or removes the footer.
     */
    private boolean paginateStatus = false;
    private boolean isLoading = false;
    private boolean isLastPage = false;
    private int currentPage = PAGE_START;
    /**
     * The page size is also the end test: a page with fewer rows than this means there is nothing
     * more to fetch.
     */
    public int LIMIT = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weeks_pay);
        // Dates are formatted as "dd-MM-yyyy", so each row shows its period as two such dates.
        sdf = new SimpleDateFormat("dd-MM-yyyy");

        recyclerView = findViewById(R.id.listWeekPay);
        textView = findViewById(R.id.listNotData);
        progressListWeek = findViewById(R.id.progressListWeek);
        swipeRefreshWeekPays = findViewById(R.id.swipeRefreshWeekPays);
        swipeRefreshWeekPays.setOnRefreshListener(this);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);

        weeksPayAdapter = new WeeksPayAdapter(this);
        recyclerView.setAdapter(weeksPayAdapter);

        recyclerView.addOnScrollListener(new PaginationScrollListener(linearLayoutManager) {
            @Override
            protected void loadMoreItems() {
                // This is set before the request so that isLoading() reports a page in flight. It
                // is cleared in listaResultado or in the error branch.
                isLoading = true;
                currentPage += 1;

                loadNextPage();
            }

            // The listener reads the end-of-list state through this override; only onRefresh turns
            // the flag back to false.
            @Override
            public boolean isLastPage() {
                return isLastPage;
            }

            @Override
            public boolean isLoading() {
                return isLoading;
            }
        });

        // load data from server
        loadFirstPage();
    }


    private void loadFirstPage() {
        loadData(currentPage);
    }

    private void loadNextPage() {
        Log.e("TAG", "loadNextPage: " + currentPage);
        // Marks later loads so listaResultado removes the footer instead of hiding the progress
        // bar; a refresh sets it back to false.
        paginateStatus = true;
        loadData(currentPage);
    }

    //Refresh
    @Override
    public void onRefresh() {
        // Every flag goes back to its first-load state so that the next result is treated as page
        // 0.
        currentPage = PAGE_START;
        paginateStatus = false;
        isLastPage = false;
        // The list is cleared first; otherwise the new first page would be added after the old
        // rows.
        weeksPayAdapter.clear();
        loadFirstPage();

    }

    /**
     * The query runs in the background and its rows come back on the main thread.
     */
    private void loadData(int currentPage) {


        // The inner query matches Driver rows whose user is the current user, and
        // whereMatchesQuery keeps only Week rows that point to such a driver.
        ParseQuery<ParseObject> driverQuery = ParseQuery.getQuery("Driver");
        driverQuery.whereEqualTo("user", ParseUser.getCurrentUser());


        ArrayList<WeeksPay> items = new ArrayList<>(0);

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Week");
        query.include("driver");
        query.whereMatchesQuery("driver", driverQuery);
        query.orderByAscending("start_date");
        query.setLimit(LIMIT);
        // The skip count is the page number times LIMIT, so page 2 skips 40 rows and returns rows
        // 41 to 60.
        query.setSkip(currentPage * LIMIT);

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> weeks_to_pay, ParseException e) {
                if (e == null) {
                    for (ParseObject parseObject : weeks_to_pay) {

                        // The start date carries a trailing " - " separator, and the finish date
                        // is passed separately.
                        WeeksPay weeksPay = new WeeksPay(parseObject.getObjectId(), parseObject.getInt("status"), sdf.format(parseObject.getDate("start_date")) + " - ", sdf.format(parseObject.getDate("finish_date")), parseObject.getNumber("profit").floatValue());
                        items.add(weeksPay);
                    }
                    // For example, 20 rows means more may follow, while 7 rows marks the end. If
                    // the last page holds exactly 20, one more query returns zero rows and that
                    // sets the end.
                    boolean lastPage = items.size() < LIMIT;
                    listaResultado(items, lastPage);
                } else {
                    e.printStackTrace();
                    // The indicators stop and the failed page is asked for again by the next
                    // scroll or a refresh.
                    swipeRefreshWeekPays.setRefreshing(false);
                    dialogoCargaDatos(View.GONE);
                    if (paginateStatus) {
                        // This undoes the increment made in loadMoreItems, so the retry asks for
                        // the same page again.
                        WeeksPayActivity.this.currentPage -= 1;
                    }
                    isLoading = false;
                    Toast.makeText(WeeksPayActivity.this, "Ocurrió un error, intente de nuevo", Toast.LENGTH_LONG).show();
                }
            }
        });

    }


    private void listaResultado(ArrayList<WeeksPay> results, boolean lastPage) {
        swipeRefreshWeekPays.setRefreshing(false);
        // Later pages were shown with a footer, and the first page with the progress bar, so only
        // the matching indicator is removed.
        if (paginateStatus) {
            weeksPayAdapter.removeLoadingFooter();
            isLoading = false;
        } else {
            dialogoCargaDatos(View.GONE);
        }

        statusList(results);

        // A full page adds a footer that the next load removes; a short page only sets isLastPage.
        if (!lastPage) {
            weeksPayAdapter.addLoadingFooter();
        } else {
            isLastPage = true;
        }
    }


    public void statusList(ArrayList<WeeksPay> list) {
        // An empty page shows the "no data" text only while the list has no rows.
        if (list.size() > 0) {
            weeksPayAdapter.addAll(list);
            textView.setVisibility(View.GONE);
        } else if (weeksPayAdapter.getItemCount() == 0) {
            textView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Takes a View visibility constant for the progress bar; the code here only passes GONE.
     */
    public void dialogoCargaDatos(int visibility) {
        progressListWeek.setVisibility(visibility);
    }


    @Override
    public void onClick(RecyclerView.ViewHolder adapter, String code) {

        // The code from the adapter is passed on as the record id that the detail screen queries.
        DetailWeekPayActivity.launch(this, code);

    }
}
