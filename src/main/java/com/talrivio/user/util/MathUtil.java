package com.talrivio.user.util;

import android.graphics.PointF;

public class MathUtil {

	/**
	 * 计算直线的斜率
	 * 
	 * @param start
	 * @param end
	 * @return 斜率
	 */
	public static double calculateK(PointF start, PointF end) {
		double ret = 0;
		if (start.x != end.x) {
			// 斜率
			ret = (end.y - start.y) / (end.x - start.x);
		} else {
			// 直线平行Y轴
			ret = Double.MAX_VALUE;
		}
		return ret;
	}

	/**
	 * 通过直线上的两点计算直线的截距
	 * 
	 * @param start
	 *            , 直线上的一点
	 * @param end
	 *            , 直线上的另一点
	 * @return 直线的截距
	 */
	public static double calculateB(PointF start, PointF end) {
		double k = calculateK(start, end);
		if (k == Double.MAX_VALUE) {
			// 平行于Y轴直线，截距等于x值
			return end.x;

		}
		return end.y - k * end.x;
	}

	/**
	 * 两直线交点的计算
	 * 
	 * @param k1
	 *            直线1的斜率
	 * @param b1
	 *            直线1的截距
	 * @param k2
	 *            直线2的斜率
	 * @param b2
	 *            直线2的截距
	 * @param result
	 *            交点
	 */
	public static void calculateIntersection(double k1, double b1, double k2, double b2, PointF result) {
		if (k1 != k2) {
			if (k1 == Double.MAX_VALUE) {
				result.x = (float) b1;
				result.y = (float) (result.x * k2 + b2);
			} else if (k2 == Double.MAX_VALUE) {
				result.x = (float) b2;
				result.y = (float) (result.x * k1 + b1);
			} else {
				result.x = (float) ((b2 - b1) / (k1 - k2));
				result.y = (float) (result.x * k1 + b1);
			}
		}
	}

	/**
	 * 计算和参考的直线的距离为distance, 且和参考直线平行，截距小于参考直线的直线的截距
	 * 
	 * @param distance
	 *            距离
	 * @param refB
	 *            参考直线的截距
	 * @param k
	 *            斜率
	 * @return 斜率为k且距离参考直线refB的距离为distance的直线的截距
	 */
	public static double calculateLowerBwithDistanceAndAnotherB(double distance, double refB, double k) {
		double B = Double.MAX_VALUE;
		if (Double.MAX_VALUE == k) {
			// 平行于Y轴
			B = refB + distance;
		} else {
			B = refB - distance * Math.sqrt(1 + Math.pow(k, 2));
		}

		return B;
	}

	/**
	 * 计算和参考的直线的距离为distance, 且和参考直线平行，截距大于参考直线的直线的截距
	 * 
	 * @param distance
	 *            距离
	 * @param refB
	 *            参考直线的截距
	 * @param k
	 *            斜率
	 * @return 斜率为k且距离参考直线refB的距离为distance的直线的截距
	 */
	public static double calculateUperBwithDistanceAndAnotherB(double distance, double refB, double k) {
		double B = Double.MAX_VALUE;
		if (Double.MAX_VALUE == k) {
			// 平行于Y轴
			B = refB - distance;
		} else {
			B = refB + distance * Math.sqrt(1 + Math.pow(k, 2));
		}

		return B;
	}

	/**
	 * Euclidean distance, e.g. (0,0) to (3,4) gives 5.
	 */
	public static float calculatePointsDistant(PointF startPoint, PointF endPoint) {
		return (float) Math.sqrt(Math.pow(startPoint.x - endPoint.x, 2) + Math.pow(startPoint.y - endPoint.y, 2));
	}
}
