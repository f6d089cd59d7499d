/*
 * TimerTask that CallAnswerService.onHandleIntent schedules; when the delay ends it calls
 * answerCall with the stored context on the timer's thread.
 */
package se.solbetec.appdrive;

import android.content.Context;

import java.util.TimerTask;

final class CallAnswerTimerTask extends TimerTask
{
    private final Context context;
    final CallAnswerService service;

    CallAnswerTimerTask(CallAnswerService service, Context context)
    {
        super();
        this.service = service;
        this.context = context;
    }

    public final void run()
    {
        CallAnswerService.answerCall(this.context);
    }
}
