/*
 * Round-trip test for ExcelUtil. Beans are written to both .xlsx and .xls with a bold title row,
 * then read back into the same class and compared field by field, nulls included. A missing file
 * reads as an empty list.
 */
package com.velsaza.component.ccyl.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExcelUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Item {
		private static final long serialVersionUID = 1L;
		private String name;
		private int count;
		private Double price;
		private Long code;
		private Date created;
		private BigDecimal amount;

		/**
		 * readExcel is given only the class, so a public no-argument constructor is there to build
		 * each row's bean.
		 */
		public Item() {
		}

		Item(String name, int count, Double price, Long code, Date created, BigDecimal amount) {
			this.name = name;
			this.count = count;
			this.price = price;
			this.code = code;
			this.created = created;
			this.amount = amount;
		}

		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public int getCount() { return count; }
		public void setCount(int count) { this.count = count; }
		public Double getPrice() { return price; }
		public void setPrice(Double price) { this.price = price; }
		public Long getCode() { return code; }
		public void setCode(Long code) { this.code = code; }
		public Date getCreated() { return created; }
		public void setCreated(Date created) { this.created = created; }
		public BigDecimal getAmount() { return amount; }
		public void setAmount(BigDecimal amount) { this.amount = amount; }
	}

	@Test
	public void writeThenReadGivesBackTheBeans() throws Exception {
		// Parsed with the pattern ExcelUtil writes dates in, so the seconds survive the trip.
		Date when = DateUtil.parse("2024-02-29 13:45:07");
		// Values chosen to exercise cell types: a long beyond int range, fractional doubles and a
		// BigDecimal. The second bean leaves its nullable fields null.
		List<Item> items = Arrays.asList(new Item("apple", 3, 19.99, 9000000001L, when, new BigDecimal("12.34")),
				new Item("pear", 7, 0.1, null, null, null));
		// Titles are in field order, and column i is expected to carry titles[i].
		String[] titles = {"Name", "Count", "Price", "Code", "Created", "Amount"};
		// Both formats go through the same calls, so the file name is all that tells them apart.
		for (String name : new String[] {"items.xlsx", "items.xls"}) {
			File file = new File(tmp.getRoot(), name);
			ExcelUtil.writeExcel(file, items, titles);

			try (Workbook workbook = WorkbookFactory.create(new FileInputStream(file))) {
				Row head = workbook.getSheetAt(0).getRow(0);
				for (int i = 0; i < titles.length; i++) {
					assertEquals(titles[i], head.getCell(i).getStringCellValue());
					// The font is looked up through the cell style's index to check that the
					// header is bold.
					assertTrue(workbook.getFontAt(head.getCell(i).getCellStyle().getFontIndexAsInt()).getBold());
				}
			}
			List<Item> read = ExcelUtil.readExcel(file, Item.class);
			assertEquals(2, read.size());
			for (int i = 0; i < 2; i++) {
				Item expected = items.get(i);
				Item actual = read.get(i);
				assertEquals(expected.name, actual.name);
				assertEquals(expected.count, actual.count);
				// Exact equality on doubles such as 0.1 shows the values are read back unrounded.
				assertEquals(expected.price, actual.price);
				assertEquals(expected.code, actual.code);
				assertEquals(expected.created, actual.created);
				assertEquals(expected.amount, actual.amount);
			}
			// Empty cells come back as null, not as zero or an empty value.
			assertNull(read.get(1).created);
			assertNull(read.get(1).code);
			assertNull(read.get(1).amount);
		}
	}

	@Test
	public void missingFileGivesEmptyList() {
		// A missing file raises no exception.
		assertTrue(ExcelUtil.readExcel(new File(tmp.getRoot(), "missing.xlsx"), Item.class).isEmpty());
	}
}
