/*
 * Shows a bottom-anchored payment choice dialog with an amount and two checkbox options, where
 * clicking a row selects its option and clears the other. Callers build it with newInstance, set
 * it up with the chained setMoney and setPaymentListener, and then call show, which adds it
 * through the stored FragmentManager under its class simple name. On pay the dialog closes first,
 * and the listener receives an AliPayProcessor only when that box is checked.
 */
package com.syvolin.mirrorlesscamera.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.pay.AliPayProcessor;
import com.syvolin.mirrorlesscamera.pay.PaymentHandler;
import com.syvolin.mirrorlesscamera.util.ToastUtil;

public class PaymentSelectFragment extends DialogFragment implements View.OnClickListener{

    private final String moneyKey = "key_money";
    private CheckBox alipayCheckBox;
    private CheckBox wxpayCheckBox;
    private FragmentManager fragmentManager;
    /**
     * Used only when no arguments exist yet, so setMoney works both before and after arguments are
     * set.
     */
    private Bundle defaultArgs = new Bundle();
    private PaymentCallback paymentListener;

    /**
     * The FragmentManager is kept in a field, not in arguments, so an instance that the system
     * recreates has none, and show and dismiss then do nothing.
     */
    public static PaymentSelectFragment newInstance(FragmentManager fragmentManager){
        PaymentSelectFragment dialog = new PaymentSelectFragment();
        dialog.setFragmentManager(fragmentManager);
        return dialog;
    }

    private void setFragmentManager(FragmentManager fragmentManager){
        this.fragmentManager = fragmentManager;
    }

    /**
     * Returns this for chaining; the amount is read once in onViewCreated, so it should be set
     * before the view is created.
     */
    public PaymentSelectFragment setMoney(String money){
        Bundle args = getArguments();
        if (args != null){
            args.putString(moneyKey, money);
        }else{
            defaultArgs.putString(moneyKey, money);
            setArguments(defaultArgs);
        }
        return this;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The width is set in onStart, where the dialog window exists; MATCH_PARENT makes the
        // sheet span the screen.
        Dialog dialog = getDialog();
        if (null != dialog){
            Window window = dialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The title feature must be requested before the content is set, so it is done here before
        // the layout is returned; gravity BOTTOM and clearing FLAG_DIM_BEHIND give an undimmed
        // bottom sheet.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.flags &= ~(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setAttributes(params);

        return inflater.inflate(R.layout.fragment_payment_select, container);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.close).setOnClickListener(this);
        view.findViewById(R.id.alipay_rl).setOnClickListener(this);
        view.findViewById(R.id.wxpay_rl).setOnClickListener(this);
        view.findViewById(R.id.pay_now_btn).setOnClickListener(this);
        alipayCheckBox = (CheckBox)view.findViewById(R.id.alipay_check_cb);
        wxpayCheckBox = (CheckBox)view.findViewById(R.id.wxpay_check_cb);
        TextView moneyTv = (TextView)view.findViewById(R.id.money_tv);

        Bundle args = getArguments();
        // Without arguments the amount keeps the layout's default text.
        if (null != args){
            moneyTv.setText(args.getString(moneyKey));
        }
    }

    public void show(){
        if (fragmentManager != null){
            // Pending transactions are executed first so that isAdded reflects earlier commits,
            // which keeps quick repeated calls from adding the dialog twice.
            fragmentManager.executePendingTransactions();
            if (isAdded()){
                return;
            }else {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(this, getClass().getSimpleName());
                transaction.commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void dismiss() {
        if (fragmentManager != null){
            // Besides the normal dismiss, any fragment still registered under the class tag is
            // removed, both allowing state loss.
            dismissAllowingStateLoss();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Fragment removeFragment = fragmentManager.findFragmentByTag(getClass().getSimpleName());
            if (null != removeFragment){
                transaction.remove(removeFragment);
                transaction.commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.close:
                dismiss();
                break;
            case R.id.alipay_rl:
                wxpayCheckBox.setChecked(false);
                alipayCheckBox.setChecked(true);
                break;
            case R.id.wxpay_rl:
                alipayCheckBox.setChecked(false);
                wxpayCheckBox.setChecked(true);
                break;
            case R.id.pay_now_btn:
                // The dialog closes before the listener is called; with no listener, pay only
                // closes it.
                dismiss();
                if (paymentListener != null){
                    if (alipayCheckBox.isChecked()){
                        AliPayProcessor payProcessor = new AliPayProcessor();
                        paymentListener.onPaymentSelected(payProcessor);
                    }else{
                        // Any choice other than the first box shows a short toast and passes
                        // nothing to the listener.
                        ToastUtil.showShort("微信支付");
                    }
                }
                break;
        }
    }

    public PaymentSelectFragment setPaymentListener(PaymentCallback listener){
        this.paymentListener = listener;
        return this;
    }

    /**
     * Receives the processor for the chosen method when pay is pressed.
     */
    public interface PaymentCallback{
        void onPaymentSelected(PaymentHandler payProcessor);
    }
}
