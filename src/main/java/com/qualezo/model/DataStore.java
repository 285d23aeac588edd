package com.qualezo.model;

import java.util.ArrayList;

/**
 * The blocks of the current scan, in the order they are drawn.
 */
public class DataStore {

	private static final ArrayList<Block> blocks = new ArrayList<Block>();

	public static void init() {
		blocks.clear();
	}

	public static void addBlockItem(Block block) {
		blocks.add(block);
	}

	/**
	 * The live list, not a copy: changes made by callers show here.
	 */
	public static ArrayList<Block> getAllBlocks() {
		return blocks;
	}
}
