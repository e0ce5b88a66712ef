package com.priratia.yingyu.module.contact.sort;

/**
 * 汉字转拼音。排序用的首字母由 User.getFirstLetter()（pinyin4j）给出，这里没有被调用的方法。
 */
public class CharacterParser {
}
