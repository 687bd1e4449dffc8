/*
 * Label that counts its shown number one step at a time toward a target score. `spin` cancels any
 * running count and schedules a timer task that moves `mInitScore` by one per interval until it
 * equals the final score, then sets the finished flag. Every draw rewrites the text from the
 * current value. `getTime` estimates how long the count has left.
 */
package com.lordalin.tute.ui;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Timer;

public class ScoreLabel extends Label 
{
	// Members
    private int mInitScore;
	private long mSpeed;
    private int mFinalScore;
	protected boolean mFinished;
	
	private Timer.Task mTask; // the running spin
	
	private static final long DEFAULT_SPEED = 100; // Default 100 MS of delay
	
	public ScoreLabel(int score, Label.LabelStyle style) 
	{
		super(String.valueOf(score), style);
		this.mInitScore = score;
		this.mSpeed = DEFAULT_SPEED;
	}
	
	public ScoreLabel(Label.LabelStyle style) 
	{
		super("", style);
		this.mSpeed = DEFAULT_SPEED;
	}
	
	public ScoreLabel(Label.LabelStyle style, int pFinalScore)
	{
		super("", style);
		this.mFinalScore = pFinalScore;
		this.mSpeed = DEFAULT_SPEED;
	}
	
	public void spin(int pInitScore, int pFinalScore)
	{
		spin(pInitScore, pFinalScore, DEFAULT_SPEED);
	}
	
	public void spin(int pInitScore, int pFinalScore, long pSpeed)
	{
		this.mInitScore = pInitScore;
		this.mFinalScore = pFinalScore;
		this.mSpeed = pSpeed;
		this.mFinished = false;
		
		// Cancels the previous count so two tasks never step the same value.
		if (mTask != null) mTask.cancel();
		Timer timer = new Timer();
        
        // Runs at once and then repeats every `pSpeed` milliseconds, given in seconds. The task
        // cancels itself once the value reaches the target.
        timer.scheduleTask(mTask = new Timer.Task() 
        {
            @Override
            public void run() 
            {
	           	if (mInitScore < mFinalScore)
	           	{ 	
					mInitScore++;
	           	}
	           	else if (mInitScore > mFinalScore)
	           	{
	           		mInitScore--;
	           	}
	           	else
	           	{
	           		mFinished = true;
	           		this.cancel();
	           	}
            }
        }, 0, (float)pSpeed / 1000);
	}
	
	@Override
    public void draw (Batch batch, float parentAlpha) 
    {     	
        this.setText(String.valueOf(mInitScore));
        super.draw(batch, parentAlpha);
    }
	
	public boolean isFinished()
	{
		return mFinished;
	}
	
	/**
	 * Seconds left in the count. For example, at 40 counting to 50 with 100 ms per step, the
	 * result is |50 − 40| × 100 / 1000 = 1 second.
	 */
	public float getTime()
	{
		float time = (Math.abs(mFinalScore - mInitScore) * mSpeed) / 1000f;
		return time;
	}
}
