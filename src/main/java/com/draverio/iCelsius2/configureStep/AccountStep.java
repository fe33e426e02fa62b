/*
 * Stepper step in which the user picks the Google account that the sensor will be linked to.
 * Opening the step asks the owning fragment to check account permission. getAccounts lists
 * accounts through AccountManager before Oreo and hands the job to the fragment on newer releases.
 * Tapping a row stores the account in the fragment and in preferences under "googleAccount", sets
 * accountSelected, marks the step complete and advances the form.
 */
package com.draverio.iCelsius2.configureStep;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draverio.iCelsius2.R;
import com.draverio.iCelsius2.application.ICelsius;
import com.draverio.iCelsius2.fragments.ConfigureFragment;

import ernestoyaquello.com.verticalstepperform.Step;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AccountStep extends Step<Boolean> {

    private ConfigureFragment fragment;
    /**
     * getAccounts replaces this list wholesale; it starts empty, so the adapter shows zero rows
     * until then.
     */
    private List<Account> accountList = new ArrayList<>();
    private AccountsAdapter adapter;
    private TextView accountName;
    /**
     * The only input to validation; set to true on a tap and never reset in this class.
     */
    public boolean accountSelected = false;

    public AccountStep(ConfigureFragment configureFragment, String title) {
        super(title);

        fragment = configureFragment;
    }

    @Override
    public Boolean getStepData() {
        //no data available
        return null;
    }

    @Override
    public String getStepDataAsHumanReadableString() {
        return null;
    }

    @Override
    public void restoreStepData(Boolean stepData) {
        //no data to restore
    }

    @Override
    protected IsDataValid isStepDataValid(Boolean stepData) {
        // The stepData argument is ignored; validity depends only on whether a row was tapped.
        return new IsDataValid(accountSelected);
    }

    @Override
    protected View createStepContentLayout() {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // Inflated without a parent, because the stepper form attaches the returned view itself.
        View v = layoutInflater.inflate(R.layout.step_accounts, null, false);
        RecyclerView recyclerView = v.findViewById(R.id.stepAccounts_recycler);
        adapter = new AccountsAdapter();
        recyclerView.setAdapter(adapter);
        accountName = v.findViewById(R.id.stepAccounts_name);
        // The label stays empty and hidden until updateAccountSelected fills it and shows it.
        accountName.setText("");
        accountName.setVisibility(View.INVISIBLE);
        return v;
    }

    @Override
    protected void onStepOpened(boolean animated) {
        // Runs on every open, so reopening the step repeats the permission check.
        fragment.checkAccountPermission();
    }

    @Override
    protected void onStepClosed(boolean animated) {

    }

    @Override
    protected void onStepMarkedAsCompleted(boolean animated) {

    }

    @Override
    protected void onStepMarkedAsUncompleted(boolean animated) {

    }

    /**
     * Uses adapter, so createStepContentLayout must already have run.
     */
    public void getAccounts() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            //use account manager
            AccountManager accountManager = AccountManager.get(getContext());
            // Only accounts of type "com.google" are listed.
            Account[] accounts = accountManager.getAccountsByType("com.google");
            Log.e("accounts", accounts.length + "");
            accountList = Arrays.asList(accounts);
            // A full refresh is needed because the list object itself was swapped, not edited.
            adapter.notifyDataSetChanged();
        } else {
            //oreo and newer: let the fragment pick the account
            fragment.getAccountsForOreoAndHigh();
        }
    }

    private class AccountsAdapter extends RecyclerView.Adapter<AccountsHolder> {

        @Override
        public AccountsHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
            View view = layoutInflater.inflate(R.layout.listitem_accounts, viewGroup, false);
            return new AccountsHolder(view);
        }

        @Override
        public void onBindViewHolder(AccountsHolder accountsHolder, int i) {
            Account account = accountList.get(i);
            accountsHolder.bind(account);
        }

        @Override
        public int getItemCount() {
            return accountList.size();
        }
    }

    private class AccountsHolder extends RecyclerView.ViewHolder {

        private final TextView name;

        public AccountsHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.listItem_accountsName);
        }

        void bind(final Account account) {
            String selected = account.name;
            name.setText(selected);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The account goes to the fragment first, and accountSelected is set before
                    // markAsCompleted, so later validations of this step pass.
                    fragment.selectedAccount = account;
                    accountSelected = true;
                    // Only the text changes here; the label's visibility stays as it was.
                    accountName.setText(account.name);
                    //save to shared pref
                    ICelsius.getInstance().updateSettings("googleAccount", account.name);
                    markAsCompleted(true);
                    getFormView().goToNextStep(true);
                }
            });
        }
    }

    /**
     * Shows the label with a fixed prefix; for example, "acct1" becomes " Selected account :
     * acct1".
     */
    public void updateAccountSelected(String account) {
        String selectedText = " Selected account : " + account;
        accountName.setText(selectedText);
        accountName.setVisibility(View.VISIBLE);
    }
}
