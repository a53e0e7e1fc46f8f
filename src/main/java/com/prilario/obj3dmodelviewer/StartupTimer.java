package com.prilario.obj3dmodelviewer;

import android.content.Intent;
import android.os.CountDownTimer;

class StartupTimer extends CountDownTimer {

    WelcomeActivity welcomeActivity;

    @Override
    public void onTick(long millisUntilFinished) {

    }

    @Override
    public void onFinish() {
        welcomeActivity.mInitializationFinished = true;
        Intent intent = new Intent(welcomeActivity.mContext, MainActivity.class);
        welcomeActivity.startActivity(intent);
    }

    StartupTimer(WelcomeActivity welcomeActivity, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.welcomeActivity = welcomeActivity;
    }
}
