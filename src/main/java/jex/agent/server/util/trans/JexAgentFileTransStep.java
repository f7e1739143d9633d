package jex.agent.server.util.trans;

/**
 * Progress stages of a transfer, recorded on the transfer info as it advances.
 */
public enum JexAgentFileTransStep {

	INIT,			//초기
	MAKE_ZIP,		//ZIP생성
	TRANS,			//전송
	COMPLETE,		//완료
	ERROR,			//오류
	CANCEL,			//취소
	
}
