/*
 * Keeps a sliding window of the most recent numbers, newest first and capped at the constructor's
 * size, and computes their sum, average and maximum.
 */
package com.zenvira.recorder;

import java.util.LinkedList;

public class Calculator {

	private LinkedList<Double> _numbers = new LinkedList<Double>();
	private int _max = 0;
	
	public Calculator(int maxNumbers) {
		super();
		_max = maxNumbers;
	}
	
	/**
	 * The oldest values fall off the end; with capacity 10, the 11th add drops the first value.
	 */
	public void add(double number) {
		_numbers.addFirst(number);
		
		// Truncate list to max size
		while (_numbers.size() > _max) {
			_numbers.removeLast();
		}
	}
	
	public double sum() {
		double result = 0;
		for (int i=0;i<_numbers.size();i++) {
			result += _numbers.get(i);
		}
		return result;
	}
	
	public double avg() {
		double result = sum();
		result /= size();
		return result;
	}
	
	public double max() {
		double max = 0;
		for (int i=0;i<_numbers.size();i++) {
			// The i == 0 check seeds max with the first value, so a window of negative numbers
			// still works. An empty window returns 0.
			if (_numbers.get(i) > max || i == 0) {
				max = _numbers.get(i);
			}
		}
		return max;
	}
	
	public int size() {
		return _numbers.size();
	}
	
}
