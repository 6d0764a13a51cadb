/*
 * Keeps canned responses in memory, sorts them by use count, binds each one to a row view and
 * offers actions on each row. getView puts the row's response in view tags, and the click and
 * popup-menu handlers read it back from there to copy, edit, hide or delete it. The copy actions
 * first check the subscription status of the hosting BaseBillingActivity, then record a use, write
 * the clipboard and may close the activity. Changes to a response are saved through DaoHelper.
 * Among the row actions, only deletion also removes the response from the list and calls
 * notifyDataSetChanged.
 */
package com.sytenor.cannedresponsesforgmail.activities.main;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.sytenor.common.dialog.Dialogs;
import com.sytenor.cannedresponsesforgmail.R;
import com.sytenor.cannedresponsesforgmail.activities.BaseBillingActivity;
import com.sytenor.cannedresponsesforgmail.activities.response.ResponseActivity;
import com.sytenor.cannedresponsesforgmail.core.billing.SubscriptionStatus;
import com.sytenor.cannedresponsesforgmail.core.db.DaoHelper;
import com.sytenor.cannedresponsesforgmail.core.model.CannedResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ResponseListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;

    /**
     * Holds the rows in display order, and addResponse re-sorts them by use count. None of
     * addResponse, clearResponses or removeResponse calls notifyDataSetChanged, so callers must
     * refresh the view themselves.
     */
    private List<CannedResponse> responses;
    /**
     * When true, each row gets a popup menu on long click and on its options button, plus
     * hide/show buttons. getView then casts the row's context to BaseBillingActivity without
     * checking it, so the adapter must be built with such a context.
     */
    private boolean showOptions;
    private View.OnClickListener itemClickListener;
    private Handler handler = new Handler();

    /**
     * Holds the menu that is open, so a new popup can dismiss the previous one and only one menu
     * shows at a time.
     */
    private PopupMenu popupMenu;

    public ResponseListAdapter(Context context, boolean showOptions, View.OnClickListener itemClickListener) {
        this.inflater = LayoutInflater.from(context);
        this.showOptions = showOptions;
        this.itemClickListener = itemClickListener;

        responses = new ArrayList<>();
        popupMenu = null;
    }

    /**
     * Builds and shows the action menu for the response stored in the anchor's tag. The anchor is
     * either a row or its options button, and getView tags both.
     */
    private void showPopupMenu(final View anchor) {
        final CannedResponse response = (CannedResponse)anchor.getTag();

        if(popupMenu != null) {
            //Close the Popup Menu
            popupMenu.dismiss();
            popupMenu = null;
        }

        PopupMenu menu = new PopupMenu(anchor.getContext(), anchor);
        //Popup Menu Items Click action
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();

                if(itemId == R.id.menu_copy_to_clipboard) {
                    // This cast needs the row to belong to a BaseBillingActivity, because the copy
                    // actions use its subscription status, dialog manager and settings.
                    copyMessageToClipboard((BaseBillingActivity)anchor.getContext(), response);
                    return true;
                }
                else if(itemId == R.id.menu_copy_subject_to_clipboard) {
                    copySubjectToClipboard((BaseBillingActivity)anchor.getContext(), response);
                    return  true;
                }
                else if(itemId == R.id.menu_edit) {
                    ResponseActivity.startForResponse(anchor.getContext(), response);
                    return true;
                }
                else if(itemId == R.id.menu_delete) {
                    // Deletes only after the user confirms. The response is removed from the list
                    // first, then from storage, and notifyDataSetChanged then redraws the ListView
                    // without it.
                    Dialogs.showConfirmation(anchor.getContext(), null, "Do you want to delete this response?", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            removeResponse(response);
                            DaoHelper.delete(anchor.getContext(), response);
                            notifyDataSetChanged();
                        }
                    });
                    return true;
                }
                else if(itemId == R.id.menu_hide_unhide) {
                    // Flips the hidden flag and saves it. The hide/show buttons only change when
                    // getView binds this row again.
                    response.setHidden(!response.isHidden());
                    DaoHelper.create(anchor.getContext(), response);
                    return true;
                }

                // Returning false leaves unknown menu items unhandled.
                return false;
            }
        });

        //Inflating the Popup using xml file
        menu.getMenuInflater().inflate(R.menu.menu_response, menu.getMenu());
        // Delete is offered only for drafts, and the hide item's title follows the response's
        // current hidden state.
        menu.getMenu().findItem(R.id.menu_delete).setVisible(response.isDraft());
        menu.getMenu().findItem(R.id.menu_hide_unhide).setTitle(response.isHidden() ? "Unhide" : "Hide");

        //Displaying the popup
        menu.show();
        popupMenu = menu;
    }

    public CannedResponse getResponse(int position) {
        return responses.get(position);
    }

    /**
     * Orders responses by times used, highest first: comparing 7 with 3 gives -1, so 7 comes
     * first. Collections.sort is stable, so ties keep their earlier order. That is how
     * addResponse's placement of drafts at the front survives among equal counts.
     */
    public void sortResponses() {
        Collections.sort(responses, new Comparator<CannedResponse>() {
            public int compareByTimesUsed(CannedResponse r1, CannedResponse r2) {
                if (r1.getTimesUsed() > r2.getTimesUsed())
                    return -1;
                if (r1.getTimesUsed() < r2.getTimesUsed())
                    return 1;
                return 0;
            }

            @Override
            public int compare(CannedResponse o1, CannedResponse o2) {
                return compareByTimesUsed(o1, o2);
            }
        });
    }

    /**
     * Records a use and copies the message body, but only when the subscription status is neither
     * NOT_SUBSCRIBED nor UNKNOWN. On UNKNOWN, the Retry button calls this method again, which
     * checks the status afresh.
     */
    public void copyMessageToClipboard(final BaseBillingActivity activity, final CannedResponse response) {
        SubscriptionStatus status = activity.getSubscriptionStatus(false, true);
        if(status.equals(SubscriptionStatus.NOT_SUBSCRIBED)) {
            Dialogs.showWarning(activity, activity.getDialogManager(), "You are not licensed to use the app.");
            return;
        }
        else if(status.equals(SubscriptionStatus.UNKNOWN)) {
            AlertDialog unknownResultDialog = new AlertDialog.Builder(activity)
                    .setTitle("App license")
                    .setMessage("Your license status is unknown.")
                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            copyMessageToClipboard(activity, response);
                        }
                    })
                    .setIcon(R.drawable.ic_warning)
                    .create();

            activity.getDialogManager().show(unknownResultDialog);
            return;
        }

        // The use count is increased and saved before copying, so the next sortResponses ranks
        // this response higher. The in-memory list is not re-sorted here.
        response.incrementTimesUsed();
        DaoHelper.create(activity, response);

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = null;

        // An HTML clip also carries the plain text. An empty HTML string, which ResponseActivity
        // stores for drafts, falls back to a plain-text clip.
        if(response.getMessageHtml() != null && !response.getMessageHtml().isEmpty()) {
            clip = ClipData.newHtmlText("HTML Message", response.getMessagePlainText(), response.getMessageHtml());
        }
        else {
            clip = ClipData.newPlainText("Message", response.getMessagePlainText());
        }

        clipboard.setPrimaryClip(clip);
        Toast.makeText(activity, "Message copied to clipboard.", Toast.LENGTH_LONG).show();

        //If option set in the settings: close the activity
        if(activity.getSettings().isCloseWhenResponseIsSelected() == true) {
            activity.finish();
        }
    }

    /**
     * Drafts go to the front and other responses to the end, then the whole list is re-sorted. The
     * insertion spot therefore only decides the order among equal use counts.
     */
    public void addResponse(CannedResponse response) {
        if(response.isDraft())
            responses.add(0, response); //Add in spot 0;
        else
            responses.add(response);

        sortResponses();
    }

    /**
     * With includeDrafts false, only non-draft rows are removed and drafts keep their relative
     * order.
     */
    public void clearResponses(boolean includeDrafts) {
        if (includeDrafts) {
            responses.clear();
        }
        else {
            // Walking from the end keeps the indexes valid: removing index 3 of 5 shifts only
            // entry 4, which was already visited.
            for (int i = responses.size() - 1; i >= 0; i--) {
                if (!responses.get(i).isDraft())
                    responses.remove(i);
            }
        }
    }

    /**
     * Returns the adapter's own list rather than a copy, so changes made through it alter the rows
     * directly.
     */
    public List<CannedResponse> getResponses() {
        return responses;
    }

    /**
     * Uses the same license check and close-on-select setting as copyMessageToClipboard. It copies
     * only the subject and leaves the use count unchanged.
     */
    public void copySubjectToClipboard(final BaseBillingActivity activity, final CannedResponse response) {
        SubscriptionStatus status = activity.getSubscriptionStatus(false, true);
        if(status.equals(SubscriptionStatus.NOT_SUBSCRIBED)) {
            Dialogs.showWarning(activity, activity.getDialogManager(), "You are not licensed to use the app.");
            return;
        }
        else if(status.equals(SubscriptionStatus.UNKNOWN)) {
            AlertDialog unknownResultDialog = new AlertDialog.Builder(activity)
                    .setTitle("App license")
                    .setMessage("Your license status is unknown.")
                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            copySubjectToClipboard(activity, response);
                        }
                    })
                    .setIcon(R.drawable.ic_warning)
                    .create();

            activity.getDialogManager().show(unknownResultDialog);
            return;
        }

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Subject", response.getSubject());
        clipboard.setPrimaryClip(clip);
        Toast.makeText(activity, "Subject copied to clipboard.", Toast.LENGTH_LONG).show();

        //If option set in the settings: close the activity
        if(activity.getSettings().isCloseWhenResponseIsSelected() == true) {
            activity.finish();
        }
    }

    public void removeResponse(CannedResponse response) {
        responses.remove(response);
    }

    @Override
    public int getCount() {
        return responses.size();
    }

    @Override
    public Object getItem(int position) {
        return getResponse(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Row views are recycled, so every tag, listener and visibility below is set on each call.
        // A reused view would otherwise keep the previous response's state.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_response_item, parent, false);
        }

        ImageView ivIconGmail = convertView.findViewById(R.id.ivIconGmail);
        ImageView ivIconUser = convertView.findViewById(R.id.ivIconUser);

        TextView tvTimesUsed = convertView.findViewById(R.id.tvTimesUsed);
        TextView tvSubject = convertView.findViewById(R.id.tvSubject);
        TextView tvSnippet = convertView.findViewById(R.id.tvSnippet);

        ImageButton ibHide = convertView.findViewById(R.id.ibHide);
        ImageButton ibShow = convertView.findViewById(R.id.ibShow);
        ImageButton ibOptions = convertView.findViewById(R.id.ibOptions);

        final CannedResponse response = getResponse(position);

        // The tag is how itemClickListener and the popup menu learn which response was clicked.
        convertView.setTag(response);
        convertView.setOnClickListener(itemClickListener);
        // Without options, any long-click listener on the view is removed.
        if(showOptions)
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showPopupMenu(v);
                    return true;
                }
            });
        else
            convertView.setOnLongClickListener(null);

        // Drafts show the user icon and other responses show the Gmail icon.
        if(response.isDraft()) {
            ivIconGmail.setVisibility(View.GONE);
            ivIconUser.setVisibility(View.VISIBLE);
        }
        else {
            ivIconGmail.setVisibility(View.VISIBLE);
            ivIconUser.setVisibility(View.GONE);
        }

        tvTimesUsed.setText(String.valueOf(response.getTimesUsed()));
        tvSubject.setText(response.getSubject());
        tvSnippet.setText(response.getSnippet());

        //Hide the snippet only if the context is a BaseBillingActivity whose settings disable it
        if(BaseBillingActivity.class.isAssignableFrom(convertView.getContext().getClass())
                && !((BaseBillingActivity)convertView.getContext()).getSettings().isShowSnippets())
            tvSnippet.setVisibility(View.GONE);
        else
            tvSnippet.setVisibility(View.VISIBLE);

        if(showOptions) { //If options must be shown, enable them
            ibHide.setTag(response);
            ibHide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the response from the button's tag, which each getView call refreshes
                    // for the recycled view.
                    CannedResponse response = (CannedResponse)v.getTag();
                    response.setHidden(true);

                    DaoHelper.create(v.getContext(), response);
                }
            });
            ibShow.setTag(response);
            ibShow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CannedResponse response = (CannedResponse)v.getTag();
                    response.setHidden(false);

                    DaoHelper.create(v.getContext(), response);
                }
            });

            //Show the Hide or Show button based on the setting
            if(((BaseBillingActivity)convertView.getContext()).getSettings().isShowHiddenResponses() == true) {
                if (response.isHidden()) {
                    ibHide.setVisibility(View.GONE);
                    ibShow.setVisibility(View.VISIBLE);
                } else {
                    ibHide.setVisibility(View.VISIBLE);
                    ibShow.setVisibility(View.GONE);
                }
            }
            else {
                ibHide.setVisibility(View.GONE);
                ibShow.setVisibility(View.GONE);
            }
            ibOptions.setVisibility(View.VISIBLE);
            ibOptions.setTag(response);
            ibOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopupMenu(v);
                }
            });
        }
        else { //Hide the options
            ibHide.setVisibility(View.GONE);
            ibShow.setVisibility(View.GONE);
            ibOptions.setVisibility(View.GONE);
        }

        return convertView;
    }
}
