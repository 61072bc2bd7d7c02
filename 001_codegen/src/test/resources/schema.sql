create table t_order (
    id bigint auto_increment primary key,
    order_no varchar(32),
    amount decimal(10, 2),
    paid boolean,
    paid_time timestamp,
    version bigint
);
comment on table t_order is '订单';
comment on column t_order.order_no is '单号';
