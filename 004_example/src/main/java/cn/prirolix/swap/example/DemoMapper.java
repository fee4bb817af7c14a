package cn.prirolix.swap.example;

import org.apache.ibatis.annotations.Mapper;

/**
 * The mapper to reload; its query is in mapper/DemoMapper.xml.
 */
@Mapper
public interface DemoMapper {

    String value();
}
