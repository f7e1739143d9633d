package jex.agent.util.trans.file;

/**
 * Shared names for the file-transfer protocol. The _KEY_ values are JSON field names and the
 * _STEP_ values are work IDs. JexAgentFileUploader keeps its own copies, so a change here must be
 * made there too and on both ends.
 */
public class JexAgentFileTransConst {

	/**
	 * TRANS 딜레이 타임
	 */
	public static final String KEY_JEX_FILE_SEND_DELAY = "JEX.trans.delay";
	/**
	 * 파일 업로드 명령어
	 */
	public final static String			VALUE_JEX_TYPE				= "_FILE_SEND_";
	/**
	 * 단계 구분 키
	 */
	public final static String			KEY_JEX_STEP				= "_FILE_STEP_";
	/**
	 * 업무 초기화 단계
	 */
	public final static String			VALUE_JEX_STEP_INIT			= "_INIT_";
	/**
	 * 파일의 압축을 위한 단계
	 */
	public final static String			VALUE_JEX_STEP_ZIP			= "_ZIP_";

	/**
	 * 파일 전송 단계
	 */
	public final static String			VALUE_JEX_STEP_SEND			= "_SEND_";

	public final static String			VALUE_JEX_STEP_RECEIVE		= "_RECV_";
	/**
	 * 종료 단계
	 */
	public final static String			VALUE_JEX_STEP_END			= "_END_";
	/**
	 * 초기화 타입 Tag
	 */
	public final static String			KEY_INIT_TYPE				= "_INIT_TYPE_";
	/**
	 * 파일 UUID Tag
	 */
	public final static String			KEY_FILE_UUID				= "_FILE_UUID_";
	/**
	 * 파일명 TAG
	 */
	public final static String			KEY_FILE_NAME				= "_FILE_NM_";
	/**
	 * 파일 실제 크기 TAG
	 */
	public final static String			KEY_FILE_SIZE				= "_FILE_SIZE_";
	/**
	 * 파일 해시 값 TAG
	 */
	public final static String			KEY_FILE_HASH				= "_FILE_HASH_";
	
	
	/**
	 * 초기화 타입 SEND
	 */
	public final static String			KEY_VALUE_INIT_TYPE_SEND		= "SND";
	/**
	 * 초기화 타입 RECEIVE
	 */
	public final static String			KEY_VALUE_INIT_TYPE_RECEIVE		= "RCV";
}
