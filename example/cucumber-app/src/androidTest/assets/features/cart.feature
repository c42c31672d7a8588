Feature: Cart

  Scenario: Adding an item
    Given an empty cart
    When I add 1 item
    Then the cart holds 1 item

  Scenario: Counting wrongly
    Given an empty cart
    When I add 2 item
    Then the cart holds 3 item
