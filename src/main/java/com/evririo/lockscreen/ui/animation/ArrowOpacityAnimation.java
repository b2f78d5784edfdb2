/*
 * Computes a travelling opacity wave for a row of arrows. setCount gives each arrow a phase
 * offset, update advances a shared phase from the wall clock, and getOpacity maps offset plus
 * phase through a triangular curve. setState starts the run, and update ends it after six seconds.
 */
package com.evririo.lockscreen.ui.animation;

import android.view.animation.Interpolator;

public class ArrowOpacityAnimation {

	public enum State {
		RunAnimation,
		Visible,
		Invisible
	};

	public enum Direction {
		RIGHT,
		LEFT
	}

	private final float offsetSpread = 0.25f; //[0 .. 1]
	private final float period = 2000; //millisec
	private final float duration = 6000; //millisec
	private float minOpacity = 0.1f;
	private float maxValue = 1f;
	
	private float[] mValues;
	private float[] offsets;
	private int mCount = 0;
	private float phase = 0;
	private long mStartTime = 0;

	private State state = State.Invisible;
	private Direction direction = Direction.LEFT;

	public ArrowOpacityAnimation(Direction direction){
		this.direction = direction;
	}

	/**
	 * Must run before getOpacity, which indexes these arrays. Count 4 gives steps of 0.0625: LEFT
	 * offsets are 0, 0.0625, 0.125, 0.1875, and RIGHT uses the same values reversed.
	 */
	public void setCount(int value){
		this.mCount = value;
		mValues = new float[mCount];
		offsets = new float[mCount];

		float offset = offsetSpread/mCount;
		
		for(int i = 0; i<mCount ; i++){
			if(direction.equals(Direction.LEFT))
				offsets[i] = i*offset;
			else
				offsets[i] = (mCount-1-i)*offset;
		}
	}

	public synchronized float getOpacity(int index){

		float value = 0;

		switch (state) {
		
			case Visible:
			case Invisible:
			default:
				value = 0;
				break;

			case RunAnimation:
				// Offset 0.0625 at phase 0.1 gives time 0.1625 and a curve value of 0.65. The
				// result is then floored at minOpacity, so a running arrow never drops below 0.1.
				value = interpolator.getInterpolation(offsets[index] + phase);
				// A curve value of exactly 1 wraps to 0 here and is then raised to minOpacity.
				mValues[index] = value%maxValue;
				mValues[index] =  mValues[index] > minOpacity ? mValues[index] : minOpacity;
				value = mValues[index];
				break;
		}

		return value;
	}

	public synchronized void update(){

		if(state == State.RunAnimation){

			long elapsed = System.currentTimeMillis() - mStartTime;
			// Phase cycles from 0 to 1 every 2000 ms; getOpacity only reads it, so update must run
			// for the wave to move.
			phase = (elapsed%period)/period;


			if(elapsed >= duration){
				state = State.Invisible;
			}
		}
	}

	public boolean isRunning(){

		return state == State.RunAnimation ? true : false;
	}

	public synchronized void setState(State s){

		// RunAnimation restarts the clock from any other state. Visible and Invisible are accepted
		// only while running, so switching between those two is ignored.
		if(s != state){

			switch (s) {
			case Invisible:
				if(state == State.RunAnimation){
					state = s;
				}
				break;
			case RunAnimation:
				mStartTime = System.currentTimeMillis();
				state = s;
				break;
			case Visible:
				if(state == State.RunAnimation){
					state = s;
				}
				break;
			}
		}
	}

	private Interpolator interpolator = new Interpolator() {
		float peak = 0.5f;
		float span = 0.25f;
		@Override
		public float getInterpolation(float time) {

			// Triangle over 0 to 0.5: it rises linearly to 1 at 0.25, falls back to 0 at 0.5, and
			// is 0 beyond that.
			return time > peak ? 0 : time > span ? (peak-time)/span : time/span;
		}
	};
}
