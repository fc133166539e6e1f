/*
 * Keeps a rolling history of SensorData samples, newest at the end of items, and answers questions
 * about recent motion. Every detector scans backwards from the newest sample, summing each
 * sample's interval as elapsed seconds. append keeps the running interval total in step with the
 * list and trims the oldest sample: by total time for a result history (null context), or by count
 * otherwise. Some detectors test thresholds directly, others run MotionStep patterns through
 * match, and the turn methods add up angle changes into turns of 360 degrees.
 */
package jp.co.dranetec.dendamalibrary;

import android.support.v4.util.ArrayMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

//何の動作中か
//履歴情報

class MotionData{

	/**
	 * Sample cap for a history that has a context; going over it drops the oldest sample.
	 */
	static private final int maxCapacity = 150;
	/**
	 * Time cap in seconds for a result history; append drops the oldest sample when the summed
	 * interval goes over it.
	 */
	static private final double maxInterval = 30.0;	//Max 30 sec

	/**
	 * Sum of the interval of every sample in items; append, removeAll and removeLast keep it equal
	 * to that sum.
	 */
	double interval = 0.0;
	List<SensorData> items = new ArrayList<>();
	/**
	 * Null marks a result history, which isResult reports and which switches append from count
	 * trimming to time trimming.
	 */
	final TrickContext context;

	MotionData(TrickContext context){
		this.context = context;
	}
	//resultの場合はtrue
	boolean isResult(){
		return context == null;
	}

	void append(SensorData sensor){
		// interval tracks the sum of item intervals; each removal subtracts the removed sample.
		interval += sensor.interval;
		items.add(sensor);

		// Only one sample is removed per call, so the total can stay above the cap: a total of
		// 29.9 plus a 0.2 sample gives 30.1, and dropping a 0.01 oldest sample leaves 30.09.
		if(isResult()){
			//resultの場合
			if(interval > maxInterval){
				interval -= items.remove(0).interval;	//先頭を削除
			}
		}
		else if(items.size() > maxCapacity){
			//前頭の古いものが落ちる
			interval -= items.remove(0).interval;
		}
	}

	/**
	 * Appends in list order, so the list's last element becomes the newest sample.
	 */
	void append(List<SensorData> sensors){
		for(SensorData sensor : sensors){
			append(sensor);
		}
	}

	void removeAll(){
		interval = 0.0;
		items.clear();
	}

	void removeLast(){
		int lastIndex = items.size() - 1;
		// The caller must ensure items is not empty; on an empty list, remove(-1) throws
		// IndexOutOfBoundsException.
		SensorData data = items.remove(lastIndex);
		interval -= data.interval;
	}

	SensorData lastItem(){
		int count = items.size();
		if(count > 0){
			return items.get(count - 1);
		}
		return null;
	}

	/**
	 * True when samples with vertMove above 1.0 form a consecutive run of at least 0.06 s between
	 * 0.2 s and 1.2 s back from the newest. A non-rising sample resets the run. For example, two
	 * rising 0.04 s samples inside that window give startTime 0.08 and return true.
	 */
	boolean isPullup(){
		int count = items.size();
		double time = 0.0;
		double startTime = 0.0;
		if(count <= 0){
			return false;
		}
		for(int i=0;i<count;i++){
			SensorData data = items.get(count - 1 - i);
			time += data.interval;
			if(time < 0.2){
				//少し後の部分は気にしない
				continue;
			}
			if(time > 1.2){
				//1秒前後までのもので判断
				return false;
			}

			if(data.vertMove() > 1.0){
				//上昇期
				startTime += data.interval;
				if(startTime >= 0.06){
					return true;
				}
			}
			else if(startTime > 0.0){
				//連続状態逸脱
				startTime = 0.0;
			}
		}
		return false;
	}

	/**
	 * swing means enough swing time or a snap was found, halfSwing means some swing time under
	 * 0.06 s, no means none.
	 */
	enum SwingResult{
		swing,
		halfSwing,
		no
	}
	/**
	 * Aspect filter for isSwing: spikeStick skips baseCup samples, candleStick accepts only
	 * baseCup, and both accepts any aspect.
	 */
	enum SwingType{
		spikeStick,
		candleStick,
		both
	}

	SwingResult isSwing(SwingType swingType){
		// Default window is 0.3 to 1.0 s back, over the whole history (count -1).
		return isSwing(swingType, 1.0, 0.3, -1);
	}

	/**
	 * With count >= 0, the scan starts at index count - 1 of items instead of at the newest
	 * sample. A snap sample that passes the aspect filter returns swing at once. Swing samples add
	 * their interval until the sum reaches 0.06 s. Other movements are skipped without resetting
	 * the sum, so swing time need not be consecutive.
	 */
	SwingResult isSwing(SwingType swingType, double maxTime, double minTime, int count){
		int countUnits = items.size();
		if(count >= 0){
			//直近から指定の数だけ
			countUnits = count;
		}
		if(countUnits <= 0){
			return SwingResult.no;
		}
		double swinging = 0.0;
		double timeFlow = 0.0;
		boolean detected = false;
		for(int i=0;i<countUnits;i++){
			SensorData data = items.get(countUnits - 1 - i);
			timeFlow += data.interval;
			if(timeFlow < minTime){
				//少し後の部分は気にしない
				continue;
			}
			if(timeFlow > maxTime){
				//1秒前後までのもので判断
				break;
			}
			if(data.movement() == Movement.snap){
				if(swingType == SwingType.spikeStick && data.aspect() == Aspect.baseCup){
					continue;
				}
				if(swingType == SwingType.candleStick && data.aspect() != Aspect.baseCup){
					continue;
				}
				return SwingResult.swing;
			}
			if(data.movement() != Movement.swing){
				continue;
			}
			// The aspect filter applies only until the first accepted swing sample; after that,
			// swing samples of any aspect add time.
			if(!detected){
				if(swingType == SwingType.spikeStick && data.aspect() == Aspect.baseCup){
					continue;
				}
				if(swingType == SwingType.candleStick && data.aspect() != Aspect.baseCup){
					continue;
				}
				detected = true;
			}

			swinging += data.interval;
			if(swinging >= 0.06){
				return SwingResult.swing;
			}
		}

		// For example, a single accepted 0.04 s swing sample in the window ends here as halfSwing.
		if(swinging > 0.0){
			return SwingResult.halfSwing;
		}

		return SwingResult.no;
	}

	/**
	 * Within maxTime seconds back, snap, swing and turnUp samples add to timeUp, and snap and
	 * swing also add to timeSwing, with no reset between them. For example, swing samples
	 * totalling 0.12 s and turnUp samples totalling 0.1 s give 0.22 and 0.12, which returns true.
	 */
	boolean isOrbit(double maxTime){
		int count = items.size();
		double timeFlow = 0.0;
		double timeUp = 0.0;
		double timeSwing = 0.0;
		if(count <= 0){
			return false;
		}
		for(int i=0;i<count;i++){
			SensorData data = items.get(count - 1 - i);
			timeFlow += data.interval;

			if(timeFlow > maxTime){
				//後半は見ない
				break;
			}

			switch(data.movement()){
				case snap:
				case swing:
				case turnUp:
					timeUp += data.interval;
					if(data.movement() != Movement.turnUp){
						timeSwing += data.interval;
					}
					if(timeUp >= 0.2 && timeSwing >= 0.1){
						return true;
					}
					break;
			}
		}
		return false;
	}


	boolean isEarthTurn(){
		return isEarthTurn(20.0);
	}

	/**
	 * Tracks the minimum and maximum spikeDegree over the newest 0.5 s. min starts at 90 and max
	 * at 0, so a single sample at 120 gives a spread of 30 against the start value and returns
	 * true at the default delta of 20.
	 */
	boolean isEarthTurn(double deltaDegree){
		int count = items.size();
		double time = 0.0;
		double min = 90.0;
		double max = 0.0;
		if(count <= 0){
			return false;
		}
		for(int i=0;i<count;i++){
			SensorData data = items.get(count - 1 - i);
			time += data.interval;

			if(time > 0.5){
				//価値評価区間
				//直近のものだけで評価
				break;
			}
			if(data.spikeDegree() < min){
				min = data.spikeDegree();
			}
			if(data.spikeDegree() > max){
				max = data.spikeDegree();
			}
			if((max - min) > deltaDegree){
				//条件満たす
				return true;
			}
		}
		return false;
	}

	boolean isHandlestallToOneTurnSpike(){
		return isHandlestallToOneTurnSpike(20.0);
	}
	/**
	 * Same scan as isEarthTurn, but min starts at 180. A single sample below 180 therefore sets
	 * both min and max and gives a spread of 0, so at least two differing samples are needed
	 * unless a value exceeds 180.
	 */
	boolean isHandlestallToOneTurnSpike(double deltaDegree){
		int count = items.size();
		double time = 0.0;
		double min = 180.0;	//自分が上向き
		double max = 0.0;
		if(count <= 0){
			return false;
		}
		for(int i=0;i<count;i++){
			SensorData data = items.get(count - 1 - i);
			time += data.interval;

			if(time > 0.5){
				//価値評価区間
				//直近のものだけで評価
				break;
			}
			if(data.spikeDegree() < min){
				min = data.spikeDegree();
			}
			if(data.spikeDegree() > max){
				max = data.spikeDegree();
			}
			if((max - min) > deltaDegree){
				//条件満たす
				return true;
			}
		}
		return false;
	}


	boolean isFreeFall(){
		return match(freeFallSteps, 1.0);
	}
	//SpikeがKuusouより上
	boolean isNotFreeFall(){
		return match(notFreeFallSteps, 1.0);
	}

	/**
	 * Steps are listed oldest first, and match checks them from last to first. The newest samples
	 * must rise for 0.05 s, before that fall for 0.05 s, and before that hold still for 0.1 s, all
	 * within 1 s.
	 */
	private static final MotionStep[] freeFallSteps = new MotionStep[]{
		new MotionStep(Aspect.unknown, Movement.still, 0.1),
		new MotionStep(Aspect.unknown, Movement.turnDown, 0.05),
		new MotionStep(Aspect.unknown, Movement.turnUp, 0.05),
	};
	/**
	 * Same as freeFallSteps, with an extra rise before the fall.
	 */
	private static final MotionStep[] notFreeFallSteps = new MotionStep[]{
		new MotionStep(Aspect.unknown, Movement.still, 0.1),
		new MotionStep(Aspect.unknown, Movement.turnUp, 0.05),
		new MotionStep(Aspect.unknown, Movement.turnDown, 0.05),
		new MotionStep(Aspect.unknown, Movement.turnUp, 0.05),
	};

	boolean isCandleStickUpDown(){
		return match(candleStickSteps, 2.0);
	}

	/**
	 * A single step: baseCup samples rising for at least 0.05 s within the newest 2 s.
	 */
	private static final MotionStep[] candleStickSteps = new MotionStep[]{
		new MotionStep(Aspect.baseCup, Movement.turnUp, 0.05),
	};


	//Juggle中
	boolean isJuggle(int count){
		// count is passed to match, where a non-negative value starts the scan at index count - 1
		// instead of at the newest sample.
		return match(juggleSteps, 1.0, 0.0, count);
	}

	/**
	 * The newest samples must fall and the ones before them rise, each for 0.05 s.
	 */
	private static final MotionStep[] juggleSteps = new MotionStep[]{
		new MotionStep(Aspect.unknown, Movement.turnUp, 0.05),
		new MotionStep(Aspect.unknown, Movement.turnDown, 0.05),
	};

	boolean isJuggleSpike(int count){
		return match(juggleSpikeSteps, 1.0, 0.0, count);
	}

	/**
	 * The reverse order of juggleSteps with 0.02 s minimums: the newest samples rise after a fall.
	 */
	private static final MotionStep[] juggleSpikeSteps = new MotionStep[]{
		new MotionStep(Aspect.unknown, Movement.turnDown, 0.02),
		new MotionStep(Aspect.unknown, Movement.turnUp, 0.02),
	};

	boolean isDirectJuggleStep1(){
		return match(directJuggleSteps1, 1.0);
	}
	boolean isDirectJuggleStep2(int count){
		return match(directJuggleSteps2, 1.0, 0.0, count);
	}

	private static final MotionStep[] directJuggleSteps1 = new MotionStep[]{
		new MotionStep(Aspect.unknown, Movement.turnUp, 0.05),
		new MotionStep(Aspect.unknown, Movement.turnDown, 0.05),
	};
	private static final MotionStep[] directJuggleSteps2 = new MotionStep[]{
		new MotionStep(Aspect.unknown, Movement.turnUp, 0.05),
		new MotionStep(Aspect.unknown, Movement.turnDown, 0.05),
	};

	boolean isGunslinger(int count){
		return match(gunslingerSteps, 1.0, 0.0, count);
	}

	/**
	 * The falling step also has a 0.35 s limit, so a fall longer than that makes match return
	 * false.
	 */
	private static final MotionStep[] gunslingerSteps = new MotionStep[]{
		new MotionStep(Aspect.unknown, Movement.turnUp, 0.05),
		new MotionStep(Aspect.unknown, Movement.turnDown, 0.05, 0.35),
	};

	private boolean match(MotionStep[] steps, double maxTime){
		return match(steps, maxTime, 0.0);
	}
	private boolean match(MotionStep[] steps, double maxTime, double startTime){
		return match(steps, maxTime, startTime, -1);
	}

	/**
	 * Walks samples from newest to oldest, skipping those before startTime and failing past
	 * maxTime. keepTime sums a run of samples matching the current step. When a non-matching
	 * sample ends a run that met step.interval, the scan moves to the previous step and seeds
	 * keepTime with this sample if it matches; a shorter run resets to 0. Gunslinger trace: two
	 * falling 0.04 s samples give 0.08, a rising 0.04 s sample moves to turnUp with 0.04, and a
	 * second one reaches 0.08, which returns true.
	 */
	private boolean match(MotionStep[] steps, double maxTime, double startTime, int count){
		int stepIndex = steps.length - 1;
		if(stepIndex < 0){	//ステップなし
			return false;
		}
		MotionStep step = steps[stepIndex];
		double keepTime = 0.0;
		double time = 0.0;
		int countSteps = count;
		if(count < 0){
			countSteps = items.size();
		}

		if(countSteps <= 0){
			return false;
		}
		for(int i=0;i<countSteps;i++){
			SensorData data = items.get(countSteps - 1 - i);
			time += data.interval;

			if(time < startTime){
				continue;
			}
			if(time > maxTime){
				return false;
			}
			if(step.match(data)){
				keepTime += data.interval;
			}else {
				// The limit is checked only when a run ends, or on step 0, so a run can grow past
				// it while samples keep matching.
				if (step.maxInterval > 0.0 && keepTime > step.maxInterval){
					//最大連続時間を超えたらfalse
					return false;
				}
				if (keepTime >= step.interval) {
					stepIndex--;
					step = steps[stepIndex];
					if (step.match(data)) {
						keepTime = data.interval;
					} else {
						keepTime = 0.0;
					}
				} else if (keepTime > 0.0) {
					//連続時間不足の場合は途切れる(ステップ前進なし)
					keepTime = 0.0;
				}
			}

			if(stepIndex == 0){
				if (step.maxInterval > 0.0 && keepTime > step.maxInterval){
					//最大連続時間を超えたらfalse
					return false;
				}
				if(keepTime >= step.interval){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * One pattern step: the aspect and movement to match, a minimum run time, and an optional
	 * maximum run time where 0 means no limit.
	 */
	private static class MotionStep{
		final Aspect aspect;
		final Movement movement;
		final double interval;
		final double maxInterval;

		MotionStep(Aspect aspect, Movement movement, double interval){
			this.aspect = aspect;
			this.movement = movement;
			this.interval = interval;
			this.maxInterval = 0.0;
		}
		MotionStep(Aspect aspect, Movement movement, double interval, double maxInterval){
			this.aspect = aspect;
			this.movement = movement;
			this.interval = interval;
			this.maxInterval = maxInterval;
		}

		/**
		 * unknown aspect and unknown movement act as wildcards. still also accepts poise(), and
		 * turnUp and turnDown also accept vertMove beyond 1.0 or -1.0 whatever movement() reports.
		 */
		boolean match(SensorData sensor){
			if(aspect != Aspect.unknown && aspect != sensor.aspect()){
				return false;
			}
			if(movement == Movement.unknown || movement == sensor.movement()){
				return true;
			}
			if(movement == Movement.still && sensor.poise()){
				return true;
			}
			if(movement == Movement.turnUp && sensor.vertMove() > 1.0){
				return true;
			}
			if(movement == Movement.turnDown && sensor.vertMove() < -1.0){
				return true;
			}
			return false;
		}
	}




	boolean isTurn(double time){
		// time is the turn threshold passed into turns, and 1.5 becomes the maxTime window in
		// seconds.
		return isTurn(time, 1.5);
	}

	boolean isTurn(double time, double minimum){
		VerticalTurn turn = verticalTurn(time, minimum);
		return turn != null;
	}

	/**
	 * interval is the degreeTime of the run when the threshold was reached, and startIndex is the
	 * items index of the sample that reached it.
	 */
	class VerticalTurn{
		final double interval;
		final int startIndex;
		private VerticalTurn(double interval, int startIndex){
			this.interval = interval;
			this.startIndex = startIndex;
		}
	}

	VerticalTurn verticalTurn(double time, double lastBorder){
		Map<Double, VerticalTurn> turns = verticalTurn(new double[]{time}, lastBorder);
		// Null when the single threshold was not reached.
		return turns.get(time);
	}

	VerticalTurn verticalTurn2(double time, double lastBorder){
		Map<Double, VerticalTurn> turns = verticalTurn2(new double[]{time}, lastBorder);
		return turns.get(time);
	}


	/**
	 * turns must be ascending, because thresholds are recorded by walking index upward from
	 * turns[0] to the last value. Each pair of neighbouring samples adds the change in spikeDegree
	 * to degree while the direction holds. For example, spikes 100, 80, 60 from newest back add 20
	 * and 20, giving degree 40 and turn 0.11. A direction change after a run of two or more either
	 * restarts the count or is treated as passing through 0 or 180 degrees.
	 */
	Map<Double, VerticalTurn> verticalTurn(double[] turns, double maxTime){
		//角度derivedと方向derivedの変化中はスルー
		//途切れた時点でminTurnさえクリアしてなければ0に戻す
		Map<Double, VerticalTurn> results = new ArrayMap<>();
		if(turns.length <= 0){
			return results;
		}
		double minTurn = turns[0];
		double maxTurn = turns[turns.length - 1];
		int index = 0;

		SensorData last = null;
		int deriv = 0;
		int lastDeriv = 0;	//Spike角度の方向(上or下)
		boolean connect = false;
		double turn = 0.0;
		double degree = 0.0;
		double degreeTime = 0.0;
		double totalInterval = 0.0;
		int count = items.size();
		if(count <= 0){
			return results;
		}
		for(int i=0;i<count;i++){
			int currentIndex = count - 1 - i;
			SensorData data = items.get(currentIndex);
			if(maxTime > 0.0){
				//最大時間設定時
				totalInterval += data.interval;
				if(maxTime < totalInterval){
					//最大時間超過
					return results;
				}
			}

			if(last != null){
				//乱気流吸収
				double diff = last.spikeDegree() - data.spikeDegree();
				// diff is the newer spike minus the older one, so 1 means the spike was higher in
				// the newer sample.
				deriv = diff > 0.0 ? 1 : 0;	//0は下向き
				if(degree == 0.0){
					//最初
					degree = Math.abs(diff);
				}
				else if(deriv == lastDeriv){
					//同方向
					degree += Math.abs(diff);
					connect = true;	//2回以上の連続
				}
				else if(!connect){
					//2回目でdiff方向変化
					degree = Math.abs(diff);
					degreeTime = 0.0;
				}
				else{
					//diff方向2連続以上後に方向変化時のみ
					boolean interrupt = previousInterrupt(last.spikeDegree(), lastDeriv, deriv);
					if(interrupt){
						//要リセット
						if(turn >= minTurn){
							//minTurn超えてれば処理を終える
							return results;
						}
						//minTurn未満なら新たな始点に
						degree = Math.abs(diff);
						degreeTime = 0.0;
						connect = false;
					}
					else{
						//Reset不要なら1つ前の不足分を補完
						double spike = last.spikeDegree();
						if(spike < 45.0){
							degree += spike + data.spikeDegree();
						}
						else{
							degree += (180.0 - spike) + (180.0 - data.spikeDegree());
						}
					}
				}
				// turn is in revolutions, and degreeTime is the seconds since the current run last
				// restarted.
				turn = degree / 360.0;
				degreeTime += data.interval;

				//turnsのmaxTurn以上のものはここで設定
				while (turn >= turns[index]){
					results.put(turns[index], new VerticalTurn(degreeTime, currentIndex));
					if(turns[index] == maxTurn){
						//上限値設定済みなら終わる
						return results;
					}
					index++;
				}

				if(turn >= maxTurn){
					//今回のdelta交換前に終わる
					return results;
				}

				lastDeriv = deriv;
			}
			last = data;
		}
		return results;
	}

	class VerticalTurn2{
		final double interval;
		final int startIndex;
		private VerticalTurn2(double interval, int startIndex){
			this.interval = interval;
			this.startIndex = startIndex;
		}
	}

	/**
	 * Same scan as verticalTurn, except that a non-interrupt direction change adds no degrees, and
	 * an interrupt below minTurn resets only degreeTime and connect while degree keeps its value.
	 * It returns VerticalTurn entries.
	 */
	Map<Double, VerticalTurn> verticalTurn2(double[] turns, double maxTime){
		//角度derivedと方向derivedの変化中はスルー
		//途切れた時点でminTurnさえクリアしてなければ0に戻す
		Map<Double, VerticalTurn> results = new ArrayMap<>();
		if(turns.length <= 0){
			return results;
		}
		double minTurn = turns[0];
		double maxTurn = turns[turns.length - 1];
		int index = 0;

		SensorData last = null;
		int deriv = 0;
		int lastDeriv = 0;	//Spike角度の方向(上or下)
		boolean connect = false;
		double turn = 0.0;
		double degree = 0.0;
		double degreeTime = 0.0;
		double totalInterval = 0.0;
		int count = items.size();
		if(count <= 0){
			return results;
		}
		for(int i=0;i<count;i++){
			int currentIndex = count - 1 - i;
			SensorData data = items.get(currentIndex);
			if(maxTime > 0.0){
				//最大時間設定時
				totalInterval += data.interval;
				if(maxTime < totalInterval){
					//最大時間超過
					return results;
				}
			}

			if(last != null){
				//乱気流吸収
				double diff = last.spikeDegree() - data.spikeDegree();
				deriv = diff > 0.0 ? 1 : 0;	//0は下向き
				if(degree == 0.0){
					//最初
					degree = Math.abs(diff);
				}
				else if(deriv == lastDeriv){
					//同方向
					degree += Math.abs(diff);
					connect = true;
				}
				else if(!connect){
					//2回目でdiff方向変化
					degree = Math.abs(diff);
					degreeTime = 0.0;
				}
				else{
					//diff方向2連続以上後に方向変化時のみ
					boolean interrupt = previousInterrupt(last.spikeDegree(), lastDeriv, deriv);
					if(interrupt){
						//要リセット
						if(turn >= minTurn){
							//minTurn超えてれば処理を終える
							return results;
						}
						//minTurn未満なら新たな始点に
						degreeTime = 0.0;
						connect = false;
					}
				}
				turn = degree / 360.0;
				degreeTime += data.interval;

				//turnsのmaxTurn以上のものはここで設定
				while (turn >= turns[index]){
					results.put(turns[index], new VerticalTurn(degreeTime, currentIndex));
					if(turns[index] == maxTurn){
						//上限値設定済みなら終わる
						return results;
					}
					index++;
				}

				if(turn >= maxTurn){
					//今回のdelta交換前に終わる
					return results;
				}

				lastDeriv = deriv;
			}
			last = data;
		}
		return results;
	}

	/**
	 * Below 45 degrees, only a change from lastDeriv 0 to deriv 1 interrupts. From 45 up to 135,
	 * every change interrupts. At 135 or more, only a change from 1 to 0 interrupts.
	 */
	static private boolean previousInterrupt(double spike, int lastDeriv, int deriv){
		//前回が途切れる物かを判定
		if(spike < 45.0){
			return deriv != 0 && lastDeriv == 0;
		}
		if(spike < 135.0){
			return true;
		}
		return deriv == 0 && lastDeriv != 0;
	}



	//Spikeの傾きではなくタップ回転の評価
	class TapTurn{
		/**
		 * turnBefore is the largest turn found in samples older than the first tap, and turnAfter
		 * the largest from the tap onward.
		 */
		final double turnBefore;
		final double turnAfter;
		private TapTurn(double turnBefore, double turnAfter){
			this.turnBefore = turnBefore;
			this.turnAfter = turnAfter;
		}
	}

	//回転率を正負判定はせずの絶対値
	TapTurn tapTurn(List<SensorData> taps, double minimum, double maxTime){
		// Splits the history at firstTap.number: newer samples build turnAfter, and older ones
		// build the current turn and turnBefore. The newer phase returns null once 1.2 s pass
		// without reaching the tap. A minimum of 0 stops right after the split. Otherwise the
		// method returns as soon as an older-phase turn reaches minimum, or at the end, and
		// returns null if the tap was never reached.
		int ticks = taps.size();
		if(ticks <= 0){
			return null;
		}
		SensorData firstTap = taps.get(ticks - 1);
		SensorData last = null;
		int deriv = 0;
		int lastDeriv = 0;	//Spike角度の方向(上or下)
		boolean reachedTap = false;	//新しい方から遡ってタップより前のデータに入ったらtrue
		boolean connect = false;	//途切れない回転(前回のLastDeriv)
		double turnBefore = 0.0;
		double turnAfter = 0.0;
		double turn = 0.0;
		double degree = 0.0;
		double totalInterval = 0.0;
		int count = items.size();
		if(count <= 0){
			return null;
		}
		for(int i=0;i<count;i++){
			int currentIndex = count - 1 - i;
			SensorData data = items.get(currentIndex);
			totalInterval += data.interval;

			if(last != null){
				if(!reachedTap){
					//タップ以降のデータ
					if(data.number < firstTap.number){
						//タップ以降のturnはここまでのturnか途中のturn、どちらかの大きい方
						turnAfter = Math.max(turn, turnAfter);
						turn = 0.0;
						reachedTap = true;
						if(minimum == 0.0){
							//0の場合はタップ前を評価しない
							break;
						}
						degree = 0.0;
						connect = false;
						last = data;
						continue;
					}

					if(1.2 < totalInterval){
						//最大時間超過
						return null;
					}
				}

				// maxTime breaks instead of returning null, so the result still depends on whether
				// the tap was reached.
				if(maxTime > 0.0){
					//最大時間設定時
					if(maxTime < totalInterval){
						//最大時間超過
						break;
					}
				}

				//乱気流吸収
				double diff = last.spikeDegree() - data.spikeDegree();
				deriv = diff > 0.0 ? 1 : 0;	//0は下向き
				if(degree == 0.0){
					//最初
					degree = Math.abs(diff);
				}
				else if(deriv == lastDeriv){
					//同方向
					degree += Math.abs(diff);
					connect = true;	//2回以上の連続
				}
				else if(!connect){
					//2回目でdiff方向変化
					degree = Math.abs(diff);
				}
				else{
					//diff方向2連続以上後に方向変化時のみ
					boolean interrupt = previousInterrupt(last.spikeDegree(), lastDeriv, deriv);
					// An interrupt stores the finished turn as the maximum of the phase it belongs
					// to, then starts a new count from this diff.
					if(interrupt){
						//乱気流リセット
						if(reachedTap){
							turnBefore = Math.max(turn, turnBefore);
						}
						else{
							turnAfter = Math.max(turn, turnAfter);
						}
						degree = Math.abs(diff);
						connect = false;
					}
					else{
						//Reset不要なら1つ前の不足分を補完
						double spike = last.spikeDegree();
						if(spike < 45.0){
							degree += spike + data.spikeDegree();
						}
						else{
							degree += (180.0 - spike) + (180.0 - data.spikeDegree());
						}
					}
				}
				turn = degree / 360.0;

				//minimum以上のものはここで設定
				if(reachedTap && turn >= minimum){
					//今回のdelta交換前に終わる
					return new TapTurn(Math.max(turn, turnBefore), turnAfter);
				}

				lastDeriv = deriv;
			}
			last = data;
		}
		if(reachedTap){
			return new TapTurn(Math.max(turn, turnBefore), turnAfter);
		}
		return null;
	}


	boolean isHorizontalTurn(double degree, boolean interrupt, double maxTime){
		return horizontalTurn(degree, interrupt, maxTime) >= degree;
	}

	double horizontalTurn(double minTurn, boolean interrupt, double maxTime){
		return horizontalTurn(minTurn, interrupt, maxTime, null);
	}
	/**
	 * Reads back while spikeDegree stays within 40 to 140. The change in horzDegree is wrapped
	 * into -180..180, so newer 10 and older 350 give -340, then +20. driveDegree holds the signed
	 * angle of the current direction. A same-sign diff adds to it, while a sign change restarts
	 * from this diff alone, or returns if reduceTurn is set and already reached.
	 */
	double horizontalTurn(double minTurn, boolean interrupt, double maxTime, Double reduceTurn){
		double turn = 0.0;
		double driveDegree = 0.0;	//同じ方向に継続している角度を累算
		double totalInterval = 0.0;
		int count = items.size();
		if(count <= 0){
			return 0.0;
		}
		SensorData last = null;
		for(int i=0;i<count;i++){
			int currentIndex = count - 1 - i;
			SensorData data = items.get(currentIndex);
			if(maxTime > 0.0){
				//最大時間設定時
				totalInterval += data.interval;
				if(maxTime < totalInterval){
					//最大時間超過
					return turn;
				}
			}

			double spike = data.spikeDegree();
			if((spike < 40.0) || (140.0 < spike)){
				//横回転の姿勢から外れた時点で打ち切り
				if(interrupt){
					return 0.0;	//中断指定ならアウト
				}
				break;
			}

			if(last != null){
				double diff = last.horzDegree() - data.horzDegree();
				if(diff > 180.0){
					diff -= 360.0;
				}
				else if(diff < -180.0){
					diff += 360.0;
				}
				if(driveDegree != 0.0){
					if((driveDegree > 0.0 && diff >= 0.0) || (driveDegree < 0.0 && diff <= 0.0)){
						//方向が継続
						diff += driveDegree;
					}
					else if(reduceTurn != null && turn >= reduceTurn){
						//方向が変わった時点で到達しているなら終わる
						return turn;
					}
				}

				turn = Math.abs(diff / 360.0);
				if(turn >= minTurn){
					//今回のdelta交換前に終わる
					return turn;
				}
				driveDegree = diff;
			}
			last = data;
		}
		return turn;
	}


	boolean isTwist(double turnTwist, double maxTime){
		return isTwist(turnTwist, maxTime, false);
	}

	boolean isTwist(double turnTwist, double maxTime, boolean fastOnly){
		return twistTurn(turnTwist, maxTime, fastOnly) >= turnTwist;
	}

	double twistTurn(double turnTwist, double maxTime){
		return twistTurn(turnTwist, maxTime, false);
	}

	/**
	 * Integrates gyro.y times interval into degrees and reports the turn count. For example,
	 * gyro.y 360 over samples totalling 0.5 s gives 180 degrees and a turn of 0.5. fastOnly skips
	 * samples below 10 in magnitude and never resets on a sign change; otherwise a sign change
	 * resets degree to 0.
	 */
	double twistTurn(double turnTwist, double maxTime, boolean fastOnly){
		double turn = 0.0;
		double degree = 0.0;
		double totalInterval = 0.0;
		int count = items.size();
		if(count <= 0){
			return 0.0;
		}
		for(int i=0;i<count;i++){
			int currentIndex = count - 1 - i;
			SensorData data = items.get(currentIndex);
			// Skipped samples still count toward totalInterval, so they use up the maxTime window.
			totalInterval += data.interval;
			if(maxTime > 0.0){
				//最大時間設定時
				if(maxTime < totalInterval){
					//最大時間超過
					return Math.abs(turn);
				}
			}

			if(fastOnly){
				if(Math.abs(data.gyro.y) < 10.0){
					continue;
				}
			}
			else if((degree > 0.0 && data.gyro.y < 0.0)
					|| (degree < 0.0 && data.gyro.y > 0.0)){
				//方向が変化したら0にリセット
				degree = 0.0;
			}

			degree += data.gyro.y * data.interval;	//Y軸
			turn = degree / 360.0;
			if(Math.abs(turn) >= turnTwist){
				//今回のdelta交換前に終わる
				break;
			}
		}
		return Math.abs(turn);
	}
}
