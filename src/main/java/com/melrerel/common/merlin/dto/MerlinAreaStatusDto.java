package com.melrerel.common.merlin.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Fields left null are omitted from the JSON. Only the no-args constructor applies the defaults
 * below; the all-args constructor takes every field from its arguments.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor()
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MerlinAreaStatusDto {
    /**
     * mode: 영역 상태.<br>
     * <ol>
     * <li>1 = 항상 통과: 무조건 영역을 통과합니다.</li>
     * <li>0 = 적치사물이 감지되지만 Merlin V2에서 제어할 수 있는 상태</li>
     * <li>2 = 항상 장애물: 무조건 영역에 진입하지 않습니다.</li>
     * </ol>
     */
    private Integer mode = Mode.MERLIN_CONTROLLABLE.getValue();

    /**
     * sts: 사물 상태.<br>
     * <ol>
     * <li>0 = 청소표시가 표시되지 않습니다</li>
     * <li>1 = 청소표시가 표시되었지만 해당 영역의 작업이 완료되지 않았다.</li>
     * <li>2 = 청소표시가 표시되었으며 해당 영역의 작업이 이미 완료됨</li>
     * </ol>
     */
    private Integer sts;

    /**
     * 명령 일련번호
     */
    private String cmd_seq = "";

    /**
     * 영역 중심(좌표 단위 밀리미터)
     */
    private Integer x;
    private Integer y;
    private Integer z;

    /**
     * Merlin Area Status 의 mode 값
     */
    public enum Mode {
        /**
         * 1 = 항상 통과: 장애물에 관계없이 무조건 통과합니다.
         */
        ALWAYS_PASSABLE(1),
        /**
         * 0 = 적치사물이 감지되지만 Merlin V2에서 제어할 수 있는 상태
         */
        MERLIN_CONTROLLABLE(0),
        /**
         * 2 = 항상 장애물 : 장애물을 감지하는 상태입니다.
         */
        ALWAYS_IMPASSABLE(2),
        ;

        /**
         * The wire code is value, not ordinal(). The constants are out of numeric order, so
         * ALWAYS_PASSABLE has ordinal 0 but value 1.
         */
        @Getter
        private Integer value;

        Mode() {}

        Mode(Integer value) {
            this.value = value;
        }
    }
}
