/*
 * Demonstrates MultiThread by giving it three arrays of ten integers, summing each array in invoke
 * and printing the list that start(false) returns.
 */
package com.velsaza.component.ccyl.common.thread;

import java.util.ArrayList;
import java.util.List;

public class Test {

	public static void main(String[] args) throws Exception {
		//准备数据
		List<Integer[]> datas=new ArrayList<Integer[]>();
		Integer i1[]=new Integer[]{1,2,3,4,5,6,7,8,9,10};
		Integer i2[]=new Integer[]{11,12,13,14,15,16,17,18,19,20};
		Integer i3[]=new Integer[]{21,22,23,24,25,26,27,28,29,30};
		datas.add(i1);
		datas.add(i2);
		datas.add(i3);
		//创建多线程对象
		MultiThread<Integer[],Integer> multiThread=new MultiThread<Integer[],Integer>(datas) {
			@Override
			public Integer invoke(int currentThread, Integer[] data) {
				// The expected sums are 55, 155 and 255 for the three arrays.
				Integer result=0;
				for(Integer i:data) {
					result+=i;
				}
				return result;
			}
		};
		//启动多线程
		List<Integer> result=multiThread.start(false);
		for(Integer i:result) {
			System.out.println(i);
		}
	}
}
