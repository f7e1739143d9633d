package jex.agent.util.trans.file.server;

/**
 * Progress states of a file transfer, as each constant's comment names.
 */
public enum TransStep {
    INIT,           // 초기화
    MAKE_ZIP,       // 압축 중인 상태
    TRANS,          // 전송 중인 상태
    COMPLETE,       // 전송 완료한 상태
    ERROR,          // 에러가 발생한 상태
    CANCEL,         // 취소한 상태
    ;
}
