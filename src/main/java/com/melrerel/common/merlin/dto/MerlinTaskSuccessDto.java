package com.melrerel.common.merlin.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * reason and seqIdxReason hold raw integer codes, so a code outside the listed ones is kept as is.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor()
public class MerlinTaskSuccessDto {
    /**
     * 작업을 수행한 머린의 AGV 식별자
     */
    private String agv;
    /**
     * 이벤트 이유
     * 동력이 없음: 0x02
     * AMR로 호출됨: 0x22
     * 작업이 시작되었습니다: 0x42
     */
    private Integer reason;
    /**
     * 머린은 작업을 실행합니다.
     * 취소되거나 완료된 순번 / 전체 
     * 경로 계획 시퀀스 번호
     */
    private Integer seqIdx;
    /**
     * 순번이 정지한 이유: 
     * 1 - 새로운 작업이 지시됨 
     * 2 - 정지됨 
     * 4 - 전기가 부족함 
     * 5 - 제어할 수 없는 이유
     */
    private Integer seqIdxReason;
}
