/*
 * Text view that draws its own text, wrapping by measured width to at most two lines and ending
 * with "..." when the text does not fit. onDraw measures the font and the available width,
 * autoSplit breaks the string into line strings, and onDraw paints each one a line spacing apart.
 */
package com.talrivio.user.Widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class MTextView extends TextView {

	private int mMaxLines = 2;// 最大字符行数

	public MTextView(Context context) {
		super(context);
	}

	public MTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float actLineHeight = 0;// 实际字符行高度
		float dbLineHeight = 0;// 两行字符行距离=(实际字符行高度+两行字符间距)
		Paint.FontMetrics fm = getPaint().getFontMetrics();
		float drawX = getPaddingLeft();// 文字绘制X坐标
		float drawY = 0;// 文字绘制Y坐标
		float panddingLeftWidth = 0;// 预留的一个字符宽度

		actLineHeight = fm.descent - fm.ascent;// 设置实际字符行高度
		dbLineHeight = actLineHeight + fm.leading;// 设置两行字符行距离
		// The first baseline sits one full line height down from the top; top padding is not
		// added.
		drawY = actLineHeight;// 设置绘制初始坐标Y以后从第一行依次绘制

		// One wide character's width is taken off the usable width, leaving room for the extra
		// character autoSplit keeps on each wrapped line.
		panddingLeftWidth = getPaint().measureText("我");// 从可用宽度中扣除一个字符的宽度
		String[] texts = autoSplit(getText().toString(), getPaint(),
				getWidth() - this.getPaddingLeft() - this.getPaddingRight()
						- panddingLeftWidth);
		for (String text : texts) {
			// Slots stay null when autoSplit returns before filling every line.
			if (text != null) {
				canvas.drawText(text, drawX, drawY, getPaint());
				drawY += dbLineHeight;
			}
		}
	}

	/**
	 * 将content进行换行切割，根据最大宽度width对content换行分割
	 * 
	 * @param content
	 *            - 需要切割的字符串
	 * @param p
	 *            - 需要切割的字符串的Paint
	 * @param width
	 *            - 切割的最大宽度
	 * @return 返回切割后的字符串数组
	 */
	private String[] autoSplit(String content, Paint p, float width) {
		String[] textDisplayLines = null; // 显示文字的行集合
		int index_text = 0; // 当前行文字的开始索引
		int index_end = 1; // 当前行文字的结束索引(不含)
		int lineCount = 0; // 当前行号
		int length = 0; // 获取文字长度
		float temp_screenWidth = width;

		length = content.length();// 获取content总共长度
		float measureWidth = p.measureText(content);// 获取所有content的文字的宽度
		if (measureWidth <= temp_screenWidth) {
			// 显示宽度可以显示下所有文字
			textDisplayLines = new String[1];
			textDisplayLines[0] = content;
			return textDisplayLines;
		}
		// The line count is estimated from the total width and capped at mMaxLines; it only sizes
		// the array.
		int lineMax = (int) Math.ceil(measureWidth / temp_screenWidth);
		if (lineMax > mMaxLines) {
			lineMax = mMaxLines;
		}
		textDisplayLines = new String[lineMax];

		while (index_text < length) {
			int nextLine = lineCount;
			float width_text = p.measureText(content, index_text, index_end);
			if (width_text > temp_screenWidth) {
				if (lineCount == mMaxLines - 1) {
					// 最后一行显示不下，截断并加省略号
					textDisplayLines[lineCount] = content.subSequence(
							index_text, index_end - 2) + "...";
					return textDisplayLines;
				}
				nextLine = lineCount + 1;
				textDisplayLines[lineCount] = (String) content
						.subSequence(index_text, index_end);
				index_text = index_end;
				if (index_end == length) {
					return textDisplayLines;
				}
			}
			if (index_end == length) {
				// 如果到达最后一个字符
				textDisplayLines[nextLine] = (String) content
						.subSequence(index_text, index_end);
				return textDisplayLines;
			}
			index_end++;
			lineCount = nextLine;
		}
		return textDisplayLines;
	}

}
