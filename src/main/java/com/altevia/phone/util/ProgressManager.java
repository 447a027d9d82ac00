/*
 * Maps progress from sequential or nested steps onto one overall scale and forwards every update
 * to the abstract callBack. nextStep pushes a StepCell spanning from the previous cell's end to
 * max, and exitStep pops the newest cell. set_progress scales a 0–100 step percentage into that
 * span and stores the result in the shared currentProgress. set_progress and the getters need at
 * least one open step.
 */
package com.altevia.phone.util;

import java.util.ArrayList;
import java.util.List;

public abstract class ProgressManager {
	private int step = -1;
	private int progress ;
	private int currentProgress;
	
	private List<StepCell> stepCells = new ArrayList<StepCell>();


	public void nextStep(String stepMsg,int max){
		step++;
		if(step>0){
			// max is an absolute end, not a width: nextStep("a",30) then nextStep("b",100) gives
			// the spans 0–30 and 30–100.
			progress = stepCells.get(step-1).endProgress;
		}else{
			progress = 0;
		}
		
		StepCell stepCell = new StepCell(progress, max, stepMsg);
		stepCells.add(stepCell);
		setStepProgress(0);
	}
	
	/**
	 * Resets the now-current step to 0% and reports it; leaving the last step sends no callback.
	 */
	public void exitStep(){
		stepCells.remove(step);
		step--;
		if(step>=0)
			setStepProgress(0);
	}
	
	public void set_progress(int percent,String progressMsg){
		StepCell stepCell = stepCells.get(step);
		stepCell.setCurrentCellProgress(percent,progressMsg);
		callBack(step, stepCell.stepMsg, stepCell.getCurrentStepProgress(), currentProgress, stepCell.getProgerssMsg());
	}
	
	public void setStepProgress(int percent){
		set_progress(percent, null);
	}
	
	public int getCurrentStep(){
		return step;
	}
	
	
	public StepCell getCurrentStepCell(){
		return stepCells.get(getCurrentStep());
	}
	
	public int getCurrentProgress(){
		return currentProgress;
	}
	
	public String getStepMsg(){
		return stepCells.get(step).getStepMsg();
	}
	
	public String getStepProgressMsg(){
		return stepCells.get(step).getProgerssMsg();
	}
	
	public class StepCell{
		private int startProgress;
		private int endProgress;
		private int currentCellProgress;
		private String progressMsg;
		private String stepMsg;
		
		/**
		 * 
		 * @param startPercent
		 * @param endPercent
		 * @param stepMsg
		 */
		StepCell(final int startPercent,final int endPercent,final String stepMsg){
			this.startProgress = startPercent;
			this.endProgress = endPercent;
			this.stepMsg = stepMsg;
			this.currentCellProgress = 0;
		}
		
		public void setCurrentCellProgress(int currentCellPercent,String progressMsg){
			this.currentCellProgress = currentCellPercent;
			currentProgress = calculateCurrentProgress();
			this.progressMsg = progressMsg;
		}
		
		public int getCurrentStepProgress(){
			return this.currentCellProgress;
		}
		
		public String getStepMsg(){
			return stepMsg;
		}
		
		public String getProgerssMsg(){
			return progressMsg;
		}
		
		
		private int calculateCurrentProgress(){
			// Span 30–100 at 50% gives (70×0.5)+30 = 65; the int cast truncates fractions.
			return (int)((endProgress-startProgress)*(currentCellProgress/100.0)) + startProgress;
		}
	}

	public abstract void callBack(int step, String stepMsg, int stepProgress, int progress, String progressMsg);
	public abstract void exitWithError(Object error);
}
