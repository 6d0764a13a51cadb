/*
 * Lists the stored responses that are not marked canned so the user can pick one, and hands the
 * picked record's id back to the activity that started it. The list is rebuilt from the database
 * in onResume each time the screen comes back, and a tap sets RESULT_OK with the id under
 * "resultId" and closes the screen.
 */
package com.sytenor.cannedresponsesforgmail.activities.drafts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sytenor.cannedresponsesforgmail.R;
import com.sytenor.cannedresponsesforgmail.activities.BaseBillingActivity;
import com.sytenor.cannedresponsesforgmail.activities.main.ResponseListAdapter;
import com.sytenor.cannedresponsesforgmail.core.db.DaoHelper;
import com.sytenor.cannedresponsesforgmail.core.model.CannedResponse;

public class DraftsActivity extends BaseBillingActivity
{
    /**
     * Started for a result, so the caller's requestCode comes back with the chosen id in
     * onActivityResult. CLEAR_TOP with SINGLE_TOP reuses an instance already in the task rather
     * than stacking a second one.
     */
    public static void start(Activity activity, int requestCode)
    {
        Intent intent = new Intent(activity, DraftsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivityForResult(intent, requestCode);
    }

    private ResponseListAdapter adapter;
    private ListView listView;
    private TextView noDraftsView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drafts);

        adapter = new ResponseListAdapter(this, false, new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Each row's view carries its CannedResponse as the tag, which is how a click is
                // mapped back to a record.
                CannedResponse response = (CannedResponse) view.getTag();

                Intent result = new Intent();
                result.putExtra("resultId", response.getId());
                setResult(RESULT_OK, result);
                finish();
            }
        });

        listView = findViewById(R.id.lvDrafts);
        listView.setAdapter(adapter);
        noDraftsView = findViewById(R.id.tvNoDrafts);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Clearing first keeps records from an earlier resume from being listed twice. The
        // empty-state text then follows the adapter's count after the reload.
        adapter.clearResponses(true);

        for (CannedResponse response : DaoHelper.findAll(this, CannedResponse.class))
            if (!response.isCanned())
                adapter.addResponse(response);

        adapter.notifyDataSetChanged();
        noDraftsView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
