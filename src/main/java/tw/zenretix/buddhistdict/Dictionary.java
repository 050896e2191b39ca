package tw.zenretix.buddhistdict;

/**
 * One entry of the dictionary list; mSequence orders the processing of the tables.
 */
class Dictionary {
	String mDictionaryName;		// 字典名稱
	String mTableName;			// 字典表格名稱	
 	int mSequence;				// 加工次序
}
